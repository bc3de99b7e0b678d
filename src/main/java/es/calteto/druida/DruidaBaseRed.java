/*
 * Base for screen components that may make only one connector call, and only to a connector of
 * type Propiedades.CONECTOR_MLN, while keeping their own parameter map beside the inherited one.
 * Every conectar overload first runs realizaControl, then delegates to the parent and passes the
 * result through analizaTipoConector. Parameter writes go both to the parent and to _tParam, and
 * reads fall back to _tParam when the parent returns null. _tParam can be replaced wholesale from
 * a Base64 string through setBase64Request. Subclasses supply inicializaTareasPropias, which
 * inicio calls.
 */
package es.calteto.druida;

import es.calteto.druida.conector.Propiedades;
import es.calteto.druida.negocio.DruidaDTO;
import es.calteto.druida.util.DruidaEncodingBase64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 *
 * Objeto de finalidad General para los Componentes LP de Red.
 *
 * Aglutina los métodos necesarios para generar, a través de componentes LO de objeto de negocio,
 * pantallas que mostrarán datos y que reaccionarán ante ellos en función del tratamiento que se haya programado.
 *
 *
 */
public abstract class DruidaBaseRed extends DruidaBase
{
  private boolean _refresca = true;
  private String _red = null;
  private String _estado = null;
  private String _evento = null;
  /**
   * Count of conectar calls on this object; realizaControl lets it go from 0 to 1 only.
   */
  private int    _numConectoresInvocados = 0;
  private String _accion = null;

  private String _TAG = null;
  private Document _netDocument = null;
  private HashMap _hm = null;
  /**
   * Read and written only through the NuevaArquitecturaEstado accessors, separate from _estado.
   */
  private String _estadoActualRed=null;

  /// Parámetros del componente; se leen y escriben como "Base64Request".
  private HashMap _tParam = new HashMap();


  /**
   * Passes the connector back unchanged when it or its properties are null, so the type check only
   * applies when properties exist.
   */
  private DruidaConector analizaTipoConector(DruidaConector oConector) throws Exception {
    // Sólo se admiten conectores de tipo 22 (DON)
    if ((oConector != null) && (oConector.getPropiedades() != null)) {
      if (oConector.getPropiedades().getTipo() != Propiedades.CONECTOR_MLN)
        throw new Exception("Desde Componentes LO y LP sólo se debe invocar a conectores de tipo DON.");
    }
    return oConector;
  }

  protected DruidaConector conectar(String sConector)throws Exception {
    // The control runs before the parent connects, so the single allowed call is used up even if
    // super.conectar or the type check then throws, and a retry on the same object fails.
    realizaControl();
    return analizaTipoConector(super.conectar(sConector));
  }

  protected DruidaConector conectar(String sConector, String sTipoTrx) throws Exception {
    realizaControl();
    return analizaTipoConector(super.conectar(sConector,sTipoTrx));
  }

  protected DruidaConector conectar(String sConector, String sTipoTrx, String codPago) throws Exception {
      realizaControl();
      return analizaTipoConector(super.conectar(sConector,sTipoTrx, codPago));
  }

  protected DruidaConector conectar(String sConector, String sTipoTrx, String codPago, String protocolo) throws Exception {
      realizaControl();
      return analizaTipoConector(super.conectar(sConector,sTipoTrx, codPago,protocolo));
  }

  protected DruidaConector conectar(String sConector, ArrayList aParam)throws Exception {
    realizaControl();
    return analizaTipoConector(super.conectar(sConector,aParam));
  }

  protected DruidaConector conectar(String sConector, Vector vPay)throws Exception {
    realizaControl();
    return analizaTipoConector(super.conectar(sConector,vPay));
  }

  protected DruidaConector conectar(String sConector, Vector vPay, Document oDoc) throws Exception {
    realizaControl();
    return analizaTipoConector(super.conectar(sConector,vPay, oDoc));
  }

  public String conectorParametro(String key){
    String valorKey = super.conectorParametro(key);
    // The parent's value wins; for example, if the parent has nothing for "x" and _tParam maps "x"
    // to "5", the result is "5".
    if ((valorKey == null) && (_tParam != null)) {
      if (_tParam.get(key) != null)
        valorKey = (String)_tParam.get(key);
    }
    return valorKey;
  }

  public void conectorParametro(String key, String valor) throws Exception {
    super.conectorParametro(key, valor);
    // The parent is written first, so if it throws, the value never reaches _tParam and is not
    // carried in getBase64Request.
    _tParam.put(key, valor);
  }

  public Object conectorParametroObjeto(String key)throws Exception {
    Object valorKey = super.conectorParametroObjeto(key);
    if ((valorKey == null) && (_tParam != null)) {
      if (_tParam.get(key) != null) valorKey = _tParam.get(key);
    }

    // A DTO flagged as a connector is rebuilt as a new DruidaConector from its stored XML string,
    // using getXML() as the document when it is set and a freshly created parser document
    // otherwise; any other value is returned as found.
    if (valorKey instanceof DruidaDTO){
      DruidaDTO dDto = (DruidaDTO)valorKey;
      if (dDto.getConector()) {
        DruidaConector dConector = new DruidaConector();
        dConector.setXML((String)dDto.get("DRUIDA_CONECTOR"), (getXML() != null)?getXML():getParser().crearDocumento());
        return dConector;
      }
    }
    return valorKey;
  }

  public void conectorParametroObjeto(String key, Object valor) throws Exception {
    super.conectorParametroObjeto(key, valor);

    // Connectors are kept in _tParam as a DTO holding their XML string rather than as the object,
    // which conectorParametroObjeto reverses on read; the parent still receives the original
    // object.
    if (valor instanceof DruidaConector) {
      DruidaConector dConector = (DruidaConector)valor;
      DruidaDTO dDto = new DruidaDTO();
      dDto.setConector(true);
      dDto.set("DRUIDA_CONECTOR", dConector.getXMLString());
      _tParam.put(key, dDto);
    }
    else _tParam.put(key, valor);



  }

  private void generaCamposOcultosNavegacion()throws Exception {
  }

  /**
   * Returns the live map, so callers' changes affect this component's parameters.
   */
  public HashMap  getBase64Request() {
    return _tParam;
  }

  protected String  getEstado() {
    return _estado;
  }

  protected String  getEvento() {
    return _evento;
  }

  /**
   * Getter del frame.
   *
   * @return   Nombre del frame
   */
  public Object getFrame()
  {
      // Always an empty string, whatever the component.
      return "";
  }

  public boolean getNuevaArquitectura(){
  	return true;
  }

  public String getNuevaArquitecturaAccion(){
  	return _accion;
  }

  public String getNuevaArquitecturaEstado(){
  	return _estadoActualRed;
  }

  protected String  getRed() {
    return _red;
  }

  protected String getTAG() {
    return _TAG;
  }

  protected HashMap getTParam() {
    return _tParam;
  }

  protected abstract void inicializaTareasPropias() throws Exception;

  /**
   * Método de inicialización del Objeto de Finalidad General.
   * Delega en inicializaTareasPropias.
   *
   * @throws Exception
   */
  public void inicio() throws Exception {
    inicializaTareasPropias();
  }

  protected abstract void procesaTareasPropias() throws Exception;

  private void realizaControl()throws Exception {
    // The first call moves the counter from 0 to 1, and every later call throws; nothing here
    // resets it.
    if (_numConectoresInvocados != 0)
      throw new Exception("Desde componentes LO y LP no se debe invocar a más de un conector.");
    else _numConectoresInvocados++;

  }

  public void setBase64Request(String __base64Request) throws Exception {
  	// Null or blank input leaves the current map untouched; otherwise the decoded object replaces
  	// the whole map, discarding entries set earlier.
  	if ((__base64Request != null) && (__base64Request.trim().length() != 0)) {
	    // Decoding is limited to DruidaEncodingBase64.CLASES_ADMITIDAS, and the cast throws if the
	    // decoded object is not a HashMap.
	    _tParam = (HashMap)DruidaEncodingBase64.decodeToObject(__base64Request, DruidaEncodingBase64.CLASES_ADMITIDAS);
    }
  }


  protected void setEstado(String str) {
    _estado = str;
  }
  protected void setEvento(String str) {
    _evento = str;
  }

  public void setNuevaArquitecturaAccion(String accion){
  	_accion = accion;
  }

  public void setNuevaArquitecturaEstado(String slab){
  	_estadoActualRed = slab;
  }

  protected void setRed(String red) {
    _red = red;
  }

  protected void setTAG(String tag) {
    _TAG = tag;
  }

}
