/*
 * Reads a connector definition held as an XML DOM and turns it into configuration: a connector
 * type code, a service name, error field names, type-specific settings such as SQL text, LDAP
 * filters, SOAP endpoints or a stub element, and Vectors of DruidaCampo for input, output, frame
 * and calculated fields. Both constructors hand the document to propiedadesComun. That method
 * reads the CONECTOR attributes, maps TIPO to a constant, then walks the TRAMADO or TRAMADOJDBC,
 * ENTRADA, SALIDA and TRANSFORMAR tags in that order. procesaCampos dispatches each child tag to a
 * per-tag builder, and procesaTabla recurses back into it for nested ROWSETs. iTipo must be set
 * before any field is parsed, because the builders read it, and the running offset iPosiActu is
 * shared by every procesaCampo call across the whole document.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;

import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * All state is filled during construction. The Vector getters return the internal Vectors
 * themselves, so a caller that modifies one changes this object's state.
 */
public class Propiedades {


  /**
   * Set true by setNombreObjetoRoot with a non-null name, and forced true by getGeneraObjetos
   * while _NombreObjetoRoot is non-null. setGeneraObjetos(false) therefore only sticks when there
   * is no root object name.
   */
  private boolean    _generaObjetos = false;
  /**
   * Filled from a non-blank OBJETO attribute on a SALIDA tag; a later SALIDA with OBJETO replaces
   * an earlier one.
   */
  private String     _NombreObjetoRoot = null;
  /**
   * It is never reset, so offsets keep growing across all procesaCampo calls in document order:
   * TRAMADO fields first, then ENTRADA, then SALIDA, including fields nested in ROWSETs.
   */
  private int        iPosiActu = 0; //Contador para saber la posicion actual cuando estoy formateando una trama
  private String     strNombreRSPadre  = null;   //Nombre del rowset padre, para sacar sus campos
  /**
   * Stays 1 unless CONECTOR has a REVISION attribute that parses as a double.
   */
  private double     versionConector = 1;
  /**
   * Replaced by the CONECTOR POOL attribute, and set back to "JDBC" when that attribute is absent.
   */
  private String     thePool ="JDBC";

  /**
   * Assigned only by the file-name constructor; the Document constructor passes its argument
   * straight to propiedadesComun without storing it here.
   */
  Document doc;
  /**
   * Starts as "" so the length test in propiedadesComun also catches a missing NOMBRE and falls
   * back to ficheroXML.
   */
  String NombreServicio="";

  /**
   * Base name without the ".xml" suffix, or "DruidaMonitor" when built from a Document.
   */
  String ficheroXML="";

  /**
   * Stays -1 when the TIPO text matches none of the known values.
   */
  int iTipo=-1;

  //Campos de entrada del servicio
  Vector CamposEntrada = new Vector();

  //Campos de salida del servicio
  Vector CamposSalida  = new Vector();

  //Lista de campos para formatear la trama
  Vector CamposTrama  = new Vector();

  //Condiciones (CLASE) para saber las trama inicial y final si proceden
  Vector CondicionesTrama  = new Vector();

  //Campos calculados: son varios campos que se extraen de un campo madre.
  Vector CamposCalculados = new Vector();

  /**
   * Taken from the ID of the first TRANSFORMAR tag that has one.
   */
  String nombreTrans	= null;   //Identificador del tag TRANSFORMAR

  /**
   * Holds the text of the last SQL tag for JDBC connectors, or the text of the last LDAP tag for
   * LDAP and LDAPCOL connectors.
   */
  private String strJDBC;
  /**
   * Each FILTROJDBC tag's NOMBRE followed by "|", so two tags A and B give "A|B|". It is null when
   * there is no FILTROJDBC tag.
   */
  private String strFiltroJDBC;
  /**
   * Text of the last BLOB tag, for JDBC connectors only.
   */
  private String strBLOB;

  private String sTipo="";  //NA, PLSQL, TUXEDO, LD
  private String observaciones="";
  /**
   * Its meaning depends on the type: the METODO attribute for RPC, SOAP and EJB; the LDAP search
   * filter for LDAP; the MODO TIPO attribute for OCS.
   */
  private String tipoOCS="";
  /**
   * Holds the LDAP TIPO attribute for the LDAP types and the MODO ELEMENTO attribute for OCS.
   */
  private String elementoOCS="";

  /**
   * Read from the TRAMADO NUMERO_TRAMAS attribute; stays 0 when that attribute is absent.
   */
  private int nTramasMaximas = 0;
  private String strCodError;
  private String strDescError;
  private String strXSL;  //Nombre del fichero XSL que se utilizara para tranformar el XML resultante del conector
  private String strCache;
  private String strPuertoSoap;
  private String strProxySoap;
  private String strMetodoNamespace;


  /**
   * For TAPON connectors, the last element child of the last SALIDA tag.
   */
  private Element elTapon = null;

  private String generaFichero = null;

  /**
   * Codes stored in iTipo. The mapping from TIPO text to these codes is in propiedadesComun, and
   * several codes have no TIPO text mapped to them there.
   */
  public final static int CONECTOR_NA               = 0;
  public final static int CONECTOR_PLSQL            = 1;
  public final static int CONECTOR_TUXEDO           = 2;
  public final static int CONECTOR_EJB              = 3;
  public final static int CONECTOR_JDBC             = 4;
  public final static int CONECTOR_OCS              = 5;
  public final static int CONECTOR_LDAP             = 6;
  public final static int CONECTOR_EXCALIBUR        = 7;
  public final static int CONECTOR_LDAP_CORPORATIVO = 8;
  public final static int CONECTOR_LDAP_COL         = 9;
  public final static int CONECTOR_TAPON            = 10;
  public final static int CONECTOR_SOAP             = 11;
  public final static int CONECTOR_SBUILDER         = 12;
  public final static int CONECTOR_RPC              = 13;
  public final static int CONECTOR_MAIL             = 14;
  public final static int CONECTOR_CVS              = 15;
  public final static int CONECTOR_MGU              = 16;
  public final static int CONECTOR_XML              = 17;
  public final static int CONECTOR_EJBJDBC          = 18;
  public final static int CONECTOR_CICS             = 19;
  public final static int CONECTOR_TOL              = 20;
  public final static int CONECTOR_DRUIDATRANSACTION= 21;
  public final static int CONECTOR_MLN       		= 22;
  public final static int CONECTOR_SERVICIO_NA  	= 23;
  public final static int CONECTOR_MQ           	= 24;
  public final static int CONECTOR_RBDP       		= 25;

  /**
   * The argument is a base name; ".xml" is appended before parsing. Field parsing happens entirely
   * inside the constructor, so a malformed definition makes construction fail.
   */
  public Propiedades(String ficheroXML) throws Exception {

    try {
      this.ficheroXML =ficheroXML;
      // The parsed document is kept in doc before propiedadesComun reads it.
      this.doc = Contexto.getParser().setXML(this.ficheroXML + ".xml",Contexto.getPropiedad("XML","DAT"));
      propiedadesComun(doc);
    }catch(IOException e){
      // An IOException from loading is rethrown with a message naming the missing connector file;
      // any other exception propagates unchanged.
      throw new Exception("No existe el conector '"+this.ficheroXML +".xml'");
    }catch(Exception e){
      throw e;
    }
  }//Constructor

  /**
   * Builds the configuration from an already parsed DOM and uses the fixed name "DruidaMonitor" as
   * the file name.
   */
  public Propiedades(Document doc) throws Exception {

    try {
      // Set first because propiedadesComun falls back to this name when CONECTOR has no NOMBRE.
      this.ficheroXML = "DruidaMonitor";
      propiedadesComun(doc);
    }catch(IOException e){
      throw new Exception("No existe el conector '"+this.ficheroXML +".xml'");
    }catch(Exception e){
      throw e;
    }
  }//Constructor


  public String getBLOB(){ return strBLOB;  }

  public String getCache(){ return strCache;  }

  public Vector getCamposCalculados(){ return this.CamposCalculados;  }

  public Vector getCamposEntrada(){ return this.CamposEntrada;}

  public Vector getCamposSalida(){ return this.CamposSalida;}

  public Vector getCamposTrama(){ return this.CamposTrama;}

  public String  getCodErrorConector(){ return this.strCodError; }

  public Vector getCondicionesTrama(){ return this.CondicionesTrama;}

  public String  getDescErrorConector(){ return this.strDescError; }

  public String getElementoOCS() { return this.elementoOCS; }

  public String getFiltroJDBC() { return strFiltroJDBC; }

  public String getGeneraFichero(){ return generaFichero; }

  /**
   * This call has a side effect: a non-null root object name latches _generaObjetos to true.
   */
  public boolean getGeneraObjetos(){
    if(_NombreObjetoRoot!=null){
      _generaObjetos=true;
    }
    return _generaObjetos;
  }

  public String getJDBC() { return strJDBC; }

  public String getMetodoNamespace(){ return strMetodoNamespace;  }

  public String getNombreFicheroXML() { return this.ficheroXML; }

  public String getNombreObjetoRoot(){ return _NombreObjetoRoot;  }

  public String getNombreRSPadre(){ return strNombreRSPadre;  }

  public String getNombreServicio(){ return this.NombreServicio; }

  public String getNombreTrans(){ return nombreTrans;  }

  public int getNumeroTramas() { return this.nTramasMaximas;}

  public String getObservaciones() { return this.observaciones;}

  public String getPool() { return this.thePool;}

  public String getProxySoap(){ return strProxySoap;  }

  public String getPuerto(){ return strPuertoSoap;  }

  public String getStrTipo() { return sTipo;  }

  public Element getTapon(){ return elTapon; }

  public int getTipo(){return iTipo;}

  public String getTipoOCS() { return this.tipoOCS; }

  public double getVersion() { return this.versionConector; }

  public String getXSLConector(){ return strXSL;  }

  /**
   * Builds a light DruidaCampo from a CAMPO or LITERAL node inside VERDADERO or FALSO. Any other
   * node, such as whitespace text, yields a DruidaCampo on which no setter was called, and
   * procesaCondicion drops entries whose name is null. Unlike procesaCampo, it does not move
   * iPosiActu.
   */
  private DruidaCampo leeCampo(Node NODO) throws Exception{

    DruidaCampo dc = new DruidaCampo();

    if(NODO.getNodeName().equals("CAMPO")){  //El hijo es un CAMPO
      // NOMBRE, TIPO and LONGITUD are required; a missing one throws DOM-0007.
      dc.setNombre(verAtributo("NOMBRE",NODO,true));
      dc.setTipo(verAtributo("TIPO",NODO,true));

      String sOBLIGATORIO_DEF="NO";
      boolean bOBLIGATORIO = false;
      String sOBLIGATORIO = verAtributo("OBLIGATORIO",NODO);
      // Only the exact text "SI" makes the field mandatory; "si", any other value or an absent
      // attribute gives false.
      if (sOBLIGATORIO != null && sOBLIGATORIO.equals("SI"))  bOBLIGATORIO= true;
      dc.setObligatorio(bOBLIGATORIO);

      String sFORMATO_DEF="";
      String sFORMATO = verAtributo("FORMATO",NODO);
      if (sFORMATO == null) sFORMATO=sFORMATO_DEF;
      dc.setFormato(sFORMATO);

      String sLONGITUD_DEF="0";
      // LONGITUD must be an integer; a value such as "10a" throws NumberFormatException out of the
      // constructor.
      dc.setTamano(Integer.parseInt(verAtributo("LONGITUD",NODO,true)));
      boolean bOUT = false;
      // The non-mandatory lookup returns "" for an absent OUT, so equals cannot hit null and the
      // field becomes input-only.
      if (verAtributo("OUT",NODO).equals("SI")) bOUT = true;
      dc.setOUT(bOUT);
      // ACCESO is read only for OCS connectors and becomes "" when absent.
      if (iTipo == this.CONECTOR_OCS) dc.setAccesoOCS(verAtributo("ACCESO",NODO));

    }//fin if
    else
      if(NODO.getNodeName().equals("LITERAL")){  //El hijo es un literal

        // The literal text is the node's first child, which must be a text node or the cast fails.
        // An empty LITERAL element gives "".
        String valor="";
        if(NODO.hasChildNodes())
          valor=((Text)NODO.getFirstChild()).getNodeValue();
        if(valor == null) valor="";

        dc.setNombre(verAtributo("NOMBRE",NODO,true));
        dc.setValorLiteral(valor);
        dc.setTipo("STRING");
        dc.setLiteral(true);
      } //IF LITERAL


    return dc;
  }//leeCampo


  /**
   * Builds the full description of a CAMPO under ENTRADA, SALIDA, TRAMADO, TRAMADOJDBC or ROWSET.
   * Beyond what leeCampo reads, it handles POSICION, DECIMALES and the separators, and it advances
   * the shared offset iPosiActu by the field length.
   */
  private DruidaCampo procesaCampo(Node NODO) throws Exception
  {
    DruidaCampo dc = new DruidaCampo();
    dc.setNombre(verAtributo("NOMBRE",NODO,true));

    // Element.getAttribute returns an empty string for a missing attribute, so a field without
    // OBJETO gets an empty object name.
    if (((Element)NODO).getAttribute("OBJETO")!=null)  dc.setNombreObjeto(((Element)NODO).getAttribute("OBJETO"));

    //Realiza el tratamiento del atributo POSICION
    String sPOSICION = verAtributo("POSICION",NODO);
    // A blank or absent POSICION is ignored. A non-integer such as POSICION="a" is rethrown with a
    // message naming the field and the bad value.
    if (sPOSICION != null && sPOSICION.trim().length()>0)
    {
      try{
        dc.setPosicionEnRowset(Integer.parseInt(sPOSICION));
      }catch(Exception e)
      {
        throw new Exception("El CAMPO "+dc.getNombre()+" no puede tener en el atributo POSICION el valor "+sPOSICION);
      }
    }

    String sOBLIGATORIO_DEF="NO";
    boolean bOBLIGATORIO = false;
    String sOBLIGATORIO = verAtributo("OBLIGATORIO",NODO);
    if (sOBLIGATORIO != null && sOBLIGATORIO.equals("SI"))  bOBLIGATORIO= true;
    dc.setObligatorio(bOBLIGATORIO);

    String sFORMATO_DEF="";
    String sFORMATO = verAtributo("FORMATO",NODO);
    if (sFORMATO == null) sFORMATO=sFORMATO_DEF;
    dc.setFormato(sFORMATO);

    dc.setTipo(verAtributo("TIPO",NODO,true));

    //Realiza el tratamiento del atributo DECIMALES
    if (dc.getTipo().equals("DECIMAL")) dc.setNumDecimales(verAtributo("DECIMALES",NODO,true));

    //Asignacion del separador si lo tiene
    String sSEPARADOR_DEF="";
    String sSEPARADOR = verAtributo("SEPARADOR",NODO);
    // The separators are set only when non-empty, so the DruidaCampo keeps its own default
    // otherwise.
    if (sSEPARADOR != null && sSEPARADOR.length() > 0) dc.setSeparador(sSEPARADOR);

    //Asignacion del separadorrowset si lo tiene
    String SEPARADORRS_DEF="";
    String SEPARADORRS = verAtributo("SEPARADORROWSET",NODO);
    if (SEPARADORRS != null && SEPARADORRS.length() > 0) dc.setSeparadorRS(SEPARADORRS);

    String sLONGITUD_DEF="0";
    dc.setTamano(Integer.parseInt(verAtributo("LONGITUD",NODO,true)));

    boolean bOUT = false;
    if (verAtributo("OUT",NODO).equals("SI")) bOUT = true;
    dc.setOUT(bOUT);
    if (iTipo == this.CONECTOR_OCS) dc.setAccesoOCS(verAtributo("ACCESO",NODO));

    // For CICS and RBDP each field records its start and end offsets in the frame. With iPosiActu
    // at 0, fields of LONGITUD 5 and 3 get 0..5 and 5..8. Other types only advance the counter.
    if (iTipo == this.CONECTOR_CICS || iTipo == this.CONECTOR_RBDP)
    {
      dc.setPosicionInicio(iPosiActu);
      iPosiActu+=dc.getTamano(); //Nos posicionamos en LA POSICION del siguiente campo
      dc.setPosicionFinal(iPosiActu);
    }
    else iPosiActu+=dc.getTamano(); //Nos posicionamos en LA POSICION del siguiente campo

    return dc;
  }//procesaCampo

  /**
   * Crea un DruidaCampo especial para el retorno de los errores en conectores PLSQL para coger
   * el num_error y el mensaje de error
   *
   * @param nOrdenCampo Valor indicativo del tipo de campo 1 el numero de error / 2 mensaje error
   * @return DruidaCampo con parte del error
   */
  private DruidaCampo procesaCampoPLSQL(int nOrdenCampo) throws Exception
  {
    DruidaCampo dc = new DruidaCampo();

    if (nOrdenCampo == 1 && iTipo == this.CONECTOR_PLSQL){
      dc.setNombre("DRUIDAERRORNUM");
      dc.setObligatorio(false);
      dc.setTipo("STRING");
      dc.setTamano(10);
      dc.setOUT(true);
    }else if (nOrdenCampo == 2 && iTipo == this.CONECTOR_PLSQL){
        dc.setNombre("DRUIDAERRORMSG");
        dc.setObligatorio(false);
        dc.setTipo("STRING");
        dc.setTamano(200);
        dc.setOUT(true);
    }else if (nOrdenCampo == 1 && iTipo == this.CONECTOR_RBDP){
        dc.setNombre("PS_COD_RETORNO");
        dc.setObligatorio(false);
        dc.setTipo("INTEGER");
        dc.setTamano(10);
        dc.setOUT(true);
    }else if (nOrdenCampo == 2 && iTipo == this.CONECTOR_RBDP){
        dc.setNombre("PS_ARE_MENSAJES");
        dc.setObligatorio(false);
        dc.setTipo("STRING");
        dc.setTamano(200);
        dc.setOUT(true);
    }

    return dc;

  }//procesaCampoPLSQL

  /**
   * Metodo usado para procesar entradas y salidas del DOM
   *
   * @param NODO
   * @return Vector de DruidaCampo
   */
  private Vector procesaCampos(Node NODO) throws Exception
  {
      return procesaCampos(NODO,false);
  }

  /**
   * Metodo que procesa los campos del tag tipo
   *
   * @param NODO Tag con los campos a procesar
   * @param flagConErroresPLSQL Boolean indicativo para procesar o no los campos especiales de errores en conectores PLSQL
   * @return Vector de DruidaCampo
   */
   private Vector procesaCampos(Node NODO, boolean flagConErroresPLSQL) throws Exception
   {
     Vector vCampos = new Vector();
     Node theNode;
     DruidaCampo thClas;

     //Estamos en SALIDA del conector, compruebo que tenga objetoRoot
     if(NODO.getNodeName().equals("SALIDA")){
       if (((Element)NODO).getAttribute("OBJETO")!=null && ((Element)NODO).getAttribute("OBJETO").trim().length()>0){
         _NombreObjetoRoot = ((Element)NODO).getAttribute("OBJETO");
       }
     }

     for (int i=0; i<NODO.getChildNodes().getLength(); i++)
     {
       theNode = NODO.getChildNodes().item(i);

       if (theNode.getNodeName().equals("CAMPO")){
          thClas = new DruidaCampo();
          vCampos.addElement(procesaCampo(theNode));
       }else if(theNode.getNodeName().equals("ROWSET")){
          thClas = new DruidaCampo();
          // A ROWSET becomes one entry whose nested fields come from a recursive procesaCampos
          // call.
          vCampos.addElement(procesaTabla(theNode));
       }else if(theNode.getNodeName().equals("TRAMA")){
          thClas = new DruidaCampo();
          vCampos.addElement(procesaTrama(theNode));
       }else if(theNode.getNodeName().equals("CONCATENAR")){
           thClas = new DruidaCampo();
           // A CONCATENAR found here is built by procesaTransformar2 as a single CONCATENAR-typed
           // entry, unlike a CONCATENAR under TRANSFORMAR, which goes through procesaTransformar.
           vCampos.addElement(procesaTransformar2(theNode));
       }else if(theNode.getNodeName().equals("CONDICION")){
          thClas = new DruidaCampo();
          vCampos.addElement(procesaCondicion(theNode));
       }
     }//for

     //Compruebo si se necesitan procesar los errores PLSQL
     if (flagConErroresPLSQL && iTipo == this.CONECTOR_PLSQL)
     {
         vCampos.addElement(procesaCampoPLSQL(1));
         vCampos.addElement(procesaCampoPLSQL(2));
     }

     return vCampos;
   }//procesaCampos

   /**
    * Builds a CONDICION entry named by NOMBRE and classified by CLASE, both required. The
    * VERDADERO children form the true list and the FALSO children the false list, each read with
    * leeCampo. Other children are ignored, and neither branch consumes frame offsets.
    */
   private DruidaCampo procesaCondicion(Node NODO) throws Exception
   {
     DruidaCampo    dc = new DruidaCampo();
     if (((Element)NODO).getAttribute("OBJETO")!=null)  dc.setNombreObjeto(((Element)NODO).getAttribute("OBJETO"));

     dc.setNombre(verAtributo("NOMBRE",NODO,true));
     dc.setClaseCondicion(verAtributo("CLASE",NODO,true));

     dc.setObligatorio(false);
     dc.setTipo("CONDICION");
     Vector camposTrue = new Vector();
     Vector camposFalse = new Vector();

     if(NODO.getChildNodes()!=null){

       for(int i=0;i<NODO.getChildNodes().getLength();i++){
         Node hijo = NODO.getChildNodes().item(i);
         if(hijo.getNodeName().equals("VERDADERO")){  //Verdadero
           if(hijo.getChildNodes()!=null){
             for(int j=0;j<hijo.getChildNodes().getLength();j++){
               DruidaCampo dCampo = leeCampo(hijo.getChildNodes().item(j));
               // leeCampo leaves the name unset for nodes that are neither CAMPO nor LITERAL, so
               // this keeps only real fields and literals.
               if (dCampo.getNombre()!=null){
                 camposTrue.addElement(dCampo);
               }
               dCampo = null;
             }
           }
         }else if (hijo.getNodeName().equals("FALSO")){ //falso
            if(hijo.getChildNodes()!=null){
             for(int j=0;j<hijo.getChildNodes().getLength();j++){
                DruidaCampo dCampo = leeCampo(hijo.getChildNodes().item(j));
                if (dCampo.getNombre()!=null){
                  camposFalse.addElement(dCampo);
                }
                dCampo=null;
              }
            }
          }
       }//si condicion
     }
     dc.setListaCamposTrue(camposTrue);
     dc.setListaCamposFalse(camposFalse);

     return dc;
  }//procesaCondicion

  //************************************************************
  private DruidaCampo procesaTabla(Node NODO) throws Exception
  {
    DruidaCampo dc = new DruidaCampo();

    if (((Element)NODO).getAttribute("OBJETO") != null)  dc.setNombreObjeto(((Element)NODO).getAttribute("OBJETO"));

    dc.setNombre(verAtributo("NOMBRE",NODO,true));
    dc.setObligatorio(false);
    dc.setTipo("TABLA_NA");

    String sLONGITUD_DEF="0";
    dc.setTamano(Integer.parseInt(verAtributo("LONGITUD",NODO,true)));

    boolean bOUT = false;
    dc.setOUT(bOUT);

    //Obtencion de campos
    dc.setListaCampos(procesaCampos(NODO));

    //Numero de Ocurrencias
    String sOcurrencias = verAtributo("LONGITUD",NODO,true);
    dc.setOcurrencias(new Integer(sOcurrencias));

    //Formato de la tabla
    String formato = "";
    // FORMATO is optional and ends up "" when missing.
    try {
      formato = verAtributo("FORMATO",NODO);

      //Si es null lo marcamos a blanco
      if (formato == null) formato = "";
    }catch(Exception e){
        formato = "";
    }
    dc.setFormato(formato);

    //Realiza el tratamiento del atributo CAMPO y VALOR
    String sCampoCondicion = null;
    // CAMPO and VALOR are optional here: the mandatory lookup throws when they are missing and the
    // catch turns that into null, so an absent attribute gives null rather than "".
    try{
        sCampoCondicion = verAtributo("CAMPO",NODO,true);
    }catch(Exception sCampoCondicion_e){ sCampoCondicion = null; }
    dc.setCampoCondicion(sCampoCondicion);

    String sValorCondicion = null;
    try{
        sValorCondicion = verAtributo("VALOR",NODO,true);
    }catch(Exception sValorCondicion_e){ sValorCondicion = null; }
    dc.setValorCondicion(sValorCondicion);

    return dc;
  }//procesaTabla

  //************************************************************
  private DruidaCampo procesaTrama(Node NODO) throws Exception
  {
    DruidaCampo dc = new DruidaCampo();
    dc.setNombre(verAtributo("CAMPO_ENTRADA",NODO,true));

    dc.setObligatorio(false);
    dc.setValorTrama(verAtributo("CAMPO_SALIDA",NODO,true));
    dc.setOUT(false);

    return dc;
  }//procesaTrama

  //************************************************************
  private Vector procesaTransformar(Node NODO) throws Exception
  {
    Vector vCampos = new Vector();


    if(NODO.getChildNodes()!=null){
    	int length = NODO.getChildNodes().getLength();
    	for(int i=0;i<length;i++){
    		Node hijo = NODO.getChildNodes().item(i);
			if (hijo.getNodeName().equals("CCAMPO")){ //CAMPO CALCULADO
		        DruidaCampo dc = new DruidaCampo();

		        dc.setNombre(verAtributo("NOMBRE",hijo,true));
		        dc.setTipo("STRING");

		        if (((Element)NODO).getAttribute("OBJETO")!=null)  dc.setNombreObjeto(((Element)NODO).getAttribute("OBJETO"));

		        vCampos.addElement(dc);

			}else if (hijo.getNodeName().equals("CONCATENAR")){ //Concatenar CAMPO
		        DruidaCampo dc = new DruidaCampo();

		        dc.setNombre(verAtributo("NOMBRE",hijo,true));
		        dc.setTipo("STRING");

		        if (((Element)NODO).getAttribute("OBJETO")!=null)  dc.setNombreObjeto(((Element)NODO).getAttribute("OBJETO"));

		        dc.setListaCampos(procesaTransformar(hijo));

		        vCampos.addElement(dc);
		    }else if (hijo.getNodeName().equals("LITERAL")){ //LITERAL
		        DruidaCampo dc = new DruidaCampo();

		        String valor="";
		        if(hijo.hasChildNodes())
		          valor=((Text)hijo.getFirstChild()).getNodeValue();
		        if(valor == null) valor="";

		        dc.setValorLiteral(valor);
		        // A literal has no NOMBRE here, so its text doubles as its name; a LITERAL holding
		        // "-" gets the name "-".
		        dc.setNombre(valor);
		        dc.setTipo("STRING");
		    	dc.setLiteral(true);
		        if (((Element)NODO).getAttribute("OBJETO")!=null)  dc.setNombreObjeto(((Element)NODO).getAttribute("OBJETO"));

		        vCampos.addElement(dc);

			}//IF CCAMPO
		}//For
    }

    return vCampos;
  }//procesaTransformar

  //************************************************************
  private DruidaCampo procesaTransformar2(Node NODO) throws Exception
  {
	  DruidaCampo dc = new DruidaCampo();

	  if (((Element)NODO).getAttribute("OBJETO")!=null)  dc.setNombreObjeto(((Element)NODO).getAttribute("OBJETO"));

	  dc.setNombre(verAtributo("NOMBRE",NODO,true));
      //No es obligatorio
	  dc.setObligatorio(false);
	  //Se marca como campo concatenado
	  dc.setTipo("CONCATENAR");

	  //A más daos, formateo
      String sFORMATO_DEF="";
      String sFORMATO = verAtributo("FORMATO",NODO);
      if (sFORMATO == null) sFORMATO=sFORMATO_DEF;
      dc.setFormato(sFORMATO);

	  //Una vez mas la chicha son sus hijos.
      Vector tcampos = new Vector();
      if(NODO.getChildNodes()!=null){
    	int nlength = NODO.getChildNodes().getLength();
    	for(int cont=0;cont<nlength;cont++){
    		Node hijo = NODO.getChildNodes().item(cont);
			if (hijo.getNodeName().equals("CAMPO")){
				//Recorro lo CAMPOs
				DruidaCampo Hijodc = new DruidaCampo();
				// Child CAMPO tags are read the same way as in leeCampo, so NOMBRE, TIPO and
				// LONGITUD are required.
				Hijodc.setNombre(verAtributo("NOMBRE",hijo,true));
				Hijodc.setTipo(verAtributo("TIPO",hijo,true));

				String sOBLIGATORIO_DEF="NO";
				boolean bOBLIGATORIO = false;
				String sOBLIGATORIO = verAtributo("OBLIGATORIO",hijo);
				if (sOBLIGATORIO != null && sOBLIGATORIO.equals("SI"))  bOBLIGATORIO= true;
				Hijodc.setObligatorio(bOBLIGATORIO);

				sFORMATO_DEF="";
				String sFORMATO2 = verAtributo("FORMATO",hijo);
				if (sFORMATO2 == null) sFORMATO2=sFORMATO_DEF;
				Hijodc.setFormato(sFORMATO2);

				String sLONGITUD_DEF="0";
				Hijodc.setTamano(Integer.parseInt(verAtributo("LONGITUD",hijo,true)));

				boolean bOUT = false;
				if (verAtributo("OUT",hijo).equals("SI")) bOUT = true;
				Hijodc.setOUT(bOUT);
				if (iTipo == this.CONECTOR_OCS) Hijodc.setAccesoOCS(verAtributo("ACCESO",hijo));
				//lo meto al vector
				tcampos.addElement(Hijodc);
				
			}else if (hijo.getNodeName().equals("LITERAL")){  //El hijo es un literal
				//Recorro lo LITERAL
		        DruidaCampo dc2 = new DruidaCampo();
				String valor="";
		        if(hijo.hasChildNodes())
		          valor=((Text)hijo.getFirstChild()).getNodeValue();
		        if(valor == null) valor="";
		        
		        dc2.setNombre(verAtributo("NOMBRE",hijo,true));
		        dc2.setValorLiteral(valor);
		        dc2.setTipo("STRING");
		        dc2.setLiteral(true);
		        //lo meto al vector
		        tcampos.addElement(dc2);
				
			}//Fin if
		}//for
    }
    //Lo relleno con los hijos recorridos
	dc.setListaCampos(tcampos);
	return dc;
  }//procesaTransformar2


  /**
   * Optional CONECTOR attributes are read inside empty catches and keep their previous values when
   * missing. TIPO is required: if the CONECTOR tag or its TIPO is missing, DOM-0011 or DOM-0010
   * escapes to the constructor.
   */
  private void propiedadesComun(Document doc) throws Exception {

    try{
      //Obtengo el nombre del servicio
      this.NombreServicio = verAtributo("CONECTOR","NOMBRE",doc);
    }catch(Exception e){}
    if (this.NombreServicio.length()==0) {
      this.NombreServicio = this.ficheroXML;
    }
    try{
      strCodError =  verAtributo("CONECTOR","CAMPO_COD_ERROR",doc);
    }catch(Exception e){}
    try{
      strDescError =  verAtributo("CONECTOR","CAMPO_DESC_ERROR",doc);
    }catch(Exception e){}

    try{
      String sRevision = verAtributo("CONECTOR","REVISION",doc);
      // REVISION="2.1" gives 2.1; a non-numeric value throws inside the try and leaves the default
      // of 1.
      this.versionConector = new Double(sRevision).doubleValue();
    }catch(Exception e){}

    //Obtiene el nombre del StyleSheet que se ha definido para la hoja XSL a partir del propio XML del conector
    try{
      strXSL = verAtributo("CONECTOR","STYLESHEET",doc);
    }catch(Exception e){}
    try{
      strCache = verAtributo("CONECTOR","CACHE",doc);
    }catch(Exception e){}

    //Obtengo el tipo de conector
    this.sTipo = verAtributo("CONECTOR","TIPO",doc);
    if (this.sTipo.equals("NA")){
         iTipo = this.CONECTOR_NA;
    }else if (this.sTipo.equals("SN")){
         iTipo = this.CONECTOR_SERVICIO_NA;
    }else if (this.sTipo.equals("CICS")){ //Conector CICS
         iTipo = this.CONECTOR_CICS;
    }else if (this.sTipo.equals("TOL")){ //Conector TOL
         iTipo = this.CONECTOR_TOL;
    }else if (this.sTipo.equals("PLSQL")){ //Conector PLSQL
        iTipo = this.CONECTOR_PLSQL;
   }else if (this.sTipo.equals("RBDP")){ //Conector RBDP
       iTipo = this.CONECTOR_RBDP;
    }else if (this.sTipo.equals("TUXEDO")){ //Conector Tuxedo
        iTipo = this.CONECTOR_TUXEDO;
    }else if (this.sTipo.equals("MAIL")){ //Conector Mail
        iTipo = this.CONECTOR_MAIL;
    }else if (this.sTipo.equals("MGU")){ //Conector MGUCliente
        iTipo = this.CONECTOR_MGU;
    }else if (this.sTipo.equals("XML")){ //Conector XML
    	iTipo = this.CONECTOR_XML;
    }else if (this.sTipo.equals("RPC")){
    	iTipo = this.CONECTOR_RPC;
    	// s holds the name of the attribute being read, so the error message names the one that
    	// was missing. PUERTO is optional for RPC through its own catch; a missing PROXY gives a
    	// message ending in "PROXY".
    	String s = "";

    	try{
	        s = "METODO"; this.tipoOCS = verAtributo("CONECTOR",s,doc);

	        s = "PUERTO";
	        try {this.strPuertoSoap = verAtributo("CONECTOR",s,doc);}catch(Exception x){}

	        s = "PROXY";
	        this.strProxySoap = verAtributo("CONECTOR",s,doc);

	        s = "NAMESPACE";
	        this.strMetodoNamespace = verAtributo("CONECTOR",s,doc);

	        }catch(Exception e){
	          throw new Exception("En conectores SOAP-RPC se debe informar el atributo " + s);
	        }
    }else if (this.sTipo.equals("EJB") || this.sTipo.equals("EJBJDBC")){
    	iTipo = this.CONECTOR_EJB;
    	// EJB and EJBJDBC share this branch; EJBJDBC then takes its own code, and both require
    	// METODO.
    	if (this.sTipo.equals("EJBJDBC")) this.iTipo = this.CONECTOR_EJBJDBC;

    	//Obtengo el metodo del servicio a llamar
    	try {
    		this.tipoOCS = verAtributo("CONECTOR","METODO",doc);
    	}catch(Exception e){
    		throw new Exception("En conectores EJB se debe informar el atributo METODO");
    	}
    }else if (this.sTipo.equals("DON")){ //Conector DON
        iTipo = this.CONECTOR_MLN;
       try {
    	   // For DON, DRUIDATRANSACTION and MQ the NOMBRE lookup only checks that the attribute
    	   // exists; its value is discarded here and was already read into NombreServicio.
    	   String s = "NOMBRE"; verAtributo("CONECTOR",s,doc);

    	   }catch(Exception e){
           throw new Exception("En conectores DON se debe informar el atributo NOMBRE");
    	   }
    }else
    if (this.sTipo.equals("DRUIDATRANSACTION")){
      iTipo = this.CONECTOR_DRUIDATRANSACTION;
      try {
        String s = "NOMBRE"; verAtributo("CONECTOR",s,doc);

    	}catch(Exception e){
        throw new Exception("En conectores DRUIDATRANSACTION se debe informar el atributo NOMBRE del tag CONECTOR");
    	}
    }
    else
    if (this.sTipo.equals("MQ")){ //Conector MQ
        iTipo = this.CONECTOR_MQ;
       try {
    	   String s = "NOMBRE"; verAtributo("CONECTOR",s,doc);

    	   }catch(Exception e){
           throw new Exception("En conectores NA-MQSeries se debe informar el atributo NOMBRE");
    	   }
    }
    else if (this.sTipo.equals("JDBC") || this.sTipo.equals("JDBC-EJB")){ //Conector JDBC
      iTipo = this.CONECTOR_JDBC;

      // At least one SQL tag is required. When there are several, the text of the last one is
      // kept.
      NodeList list = doc.getElementsByTagName("SQL");

      if (list.getLength()<1)
        throw new Exception("No se ha encotrado la etiqueta SQL");

      for (int index = 0; index < list.getLength(); index++) {
        Node nodeSQL = list.item(index);
        strJDBC = nodeSQL.getFirstChild().getNodeValue().toString();
    }

    strFiltroJDBC = null;
    NodeList filtroJDBC = doc.getElementsByTagName("FILTROJDBC");
    if (filtroJDBC.getLength()>0)
    {
      strFiltroJDBC = "";
      for(int indice3=0;indice3<filtroJDBC.getLength();indice3++)
      {
        Node auxNode3 = filtroJDBC.item(indice3);
        strFiltroJDBC+=((Element)auxNode3).getAttribute("NOMBRE")+"|";
      }//for
    }//if
    NodeList blob = doc.getElementsByTagName("BLOB");

    if (blob.getLength()>=1) {
        for (int index = 0; index < blob.getLength(); index++) {
            Node nodeBLOB = blob.item(index);
            strBLOB = nodeBLOB.getFirstChild().getNodeValue().toString();
        }
    }

    try {
        // TRAMADOJDBC is optional: if it is missing, the exception is swallowed and nothing is
        // added. Its LONGITUD is stored as the first frame condition, and its fields get no error
        // entries because iTipo here is JDBC, not PLSQL.
        String longitudReg = verAtributo("TRAMADOJDBC", "LONGITUD", doc);
        CondicionesTrama.addElement(longitudReg);
        NodeList tramaJDBC = doc.getElementsByTagName("TRAMADOJDBC");
        for( int indice5=0;indice5<tramaJDBC.getLength();indice5++)
        {
            Node auxNode5 = tramaJDBC.item(indice5);
            CamposTrama  = procesaCampos(auxNode5,true);
        }//for               
    }catch(Exception TRAMADOJDBC_e){ }
      }else if (this.sTipo.equals("OCS")){
         iTipo = this.CONECTOR_OCS;
      }else if (this.sTipo.equals("SBUILDER")){ //Conector SBUILDER
         iTipo = this.CONECTOR_SBUILDER;
      }else if (this.sTipo.equals("CVS")){ //Conector CVS
         iTipo = this.CONECTOR_CVS;
      }else if (this.sTipo.equals("LDAP")){
         iTipo = this.CONECTOR_LDAP;
         // The search filter defaults to "objectclass=*" and is replaced by the text of the last
         // FILTRO tag. strJDBC receives the text of the last LDAP tag.
         NodeList list = doc.getElementsByTagName("LDAP");

         if (list.getLength()<1) throw new Exception("No se ha encotrado la etiqueta LDAP");
         this.elementoOCS = verAtributo("LDAP","TIPO",doc);

         tipoOCS = "objectclass=*";
         NodeList filtro = doc.getElementsByTagName("FILTRO");
         if (filtro.getLength()>=1) {
             for (int index = 0; index < filtro.getLength(); index++) {
                 Node nodeFiltro = filtro.item(index);
                 tipoOCS = nodeFiltro.getFirstChild().getNodeValue().toString();
             }
         }

         for (int index = 0; index < list.getLength(); index++) {
            Node nodeLDAP = list.item(index);
            strJDBC = nodeLDAP.getFirstChild().getNodeValue().toString();
         }
      }else if (this.sTipo.equals("LDAPCORP")){
         iTipo = this.CONECTOR_LDAP_CORPORATIVO;
         NodeList list = doc.getElementsByTagName("LDAP");
         // LDAPCORP requires the LDAP tag and its TIPO, but unlike LDAP and LDAPCOL it does not
         // read the tag's text.
         if (list.getLength()<1) throw new Exception("No se ha encotrado la etiqueta LDAP");
         this.elementoOCS = verAtributo("LDAP","TIPO",doc);
      }else if (this.sTipo.equals("LDAPCOL")){
         iTipo = this.CONECTOR_LDAP_COL;
         NodeList list = doc.getElementsByTagName("LDAP");
         if (list.getLength()<1) throw new Exception("No se ha encotrado la etiqueta LDAP");
         this.elementoOCS = verAtributo("LDAP","TIPO",doc);
         for (int index = 0; index < list.getLength(); index++) {
            Node nodeLDAP = list.item(index);
            strJDBC = nodeLDAP.getFirstChild().getNodeValue().toString();
         }

      }
      else if (this.sTipo.equals("EXCALIBUR")) //Conector Excalibur
        iTipo = this.CONECTOR_EXCALIBUR;
      else if (this.sTipo.equals("SOAP")){ //Conector SOAP
        iTipo = this.CONECTOR_SOAP;
        String s = "";

        try{
          s = "METODO"; this.tipoOCS = verAtributo("CONECTOR",s,doc);

          // For SOAP all four attributes are required, including PUERTO, which is optional for
          // RPC.
          s = "PUERTO"; this.strPuertoSoap = verAtributo("CONECTOR",s,doc);

          s = "PROXY"; this.strProxySoap = verAtributo("CONECTOR",s,doc);

          s = "NAMESPACE"; this.strMetodoNamespace = verAtributo("CONECTOR",s,doc);

          }catch(Exception e){
            throw new Exception("En conectores SOAP-MESSAGE se debe informar el atributo " + s);
          }

      }else if (this.sTipo.equals("TAPON")){ //Conector Tapon
        // The stub keeps the last element child of the last SALIDA; that SALIDA is still parsed
        // into CamposSalida further down.
        iTipo = this.CONECTOR_TAPON;
        NodeList list = doc.getElementsByTagName("SALIDA");
        for (int cont=0; cont<list.getLength(); cont++)
        {
          Node nodeS = list.item(cont);
          if(nodeS != null && nodeS.hasChildNodes()){
            NodeList hijos = nodeS.getChildNodes();
            int tam = hijos.getLength();
            for(int i=0;i<tam;i++){
              Node hijo = hijos.item(i);
              if(hijo.getNodeType() == hijo.ELEMENT_NODE){
                elTapon = (Element)hijo;
              }
            }
          }
        }

      }//Fin if tipos conector

    try{
      this.observaciones = verAtributo("CONECTOR","OBSERVACIONES",doc);
    }catch(Exception e){
      this.observaciones = "";
    }
    try{
      // POOL defaults to "JDBC" when absent.
      this.thePool = verAtributo("CONECTOR","POOL",doc);
    }catch(Exception e){
      this.thePool = "JDBC";
    }

    // Only these types read a TRAMADO tag for frame handling; OCS instead needs a MODO tag.
    if ((iTipo == this.CONECTOR_NA)||(iTipo == this.CONECTOR_SERVICIO_NA)
            ||(iTipo == this.CONECTOR_PLSQL)||(iTipo == this.CONECTOR_EJB)
    		||(iTipo == this.CONECTOR_EJBJDBC)||(iTipo == this.CONECTOR_CICS)|| (iTipo == this.CONECTOR_RBDP)
    		||(iTipo == this.CONECTOR_TOL)||(iTipo == this.CONECTOR_DRUIDATRANSACTION)
    		||(iTipo == this.CONECTOR_DRUIDATRANSACTION)||(iTipo == this.CONECTOR_MLN)||(iTipo == this.CONECTOR_MLN)){  //Extraigo la trama final si tiene trama
    // bTramado separates a missing TRAMADO or missing required attribute, which is ignored, from
    // failures after the three required attributes were read, which are rethrown.
    // NUMERO_TRAMAS="x", for example, propagates a NumberFormatException.
    boolean bTramado = false;
    try {
        String TRAMADO_NI = verAtributo("TRAMADO","CAMPO_FINAL",doc);    //No importa el nombre
        String TRAMADO_NI_2 = verAtributo("TRAMADO","VALOR_FINAL",doc);  //No importa el nombre
        String sAlmacen="";
        String TRAMADO_NI_3 = verAtributo("TRAMADO","CAMPO_PADRE",doc);  //No importa el nombre

        // The three conditions are appended in a fixed order, CAMPO_FINAL, VALOR_FINAL,
        // CAMPO_PADRE, so their position in the Vector identifies them.
        CondicionesTrama.addElement(TRAMADO_NI);
        CondicionesTrama.addElement(TRAMADO_NI_2);
        CondicionesTrama.addElement(TRAMADO_NI_3);
        bTramado = true;
            
	    // Gestion de N tramas
	    try {
          // Without NUMERO_TRAMAS the lookup throws DOM-0010, which the generic catch ignores, so
          // nTramasMaximas stays 0.
          String sNumeroTramas = verAtributo("TRAMADO","NUMERO_TRAMAS",doc);
          if (sNumeroTramas != null)
          {
          	nTramasMaximas = Integer.parseInt(sNumeroTramas);
          }
	    }
	    catch(java.lang.NumberFormatException ex)
	    {
	    	throw ex;
	    }catch(Exception TRAMADO_NI_num)
        {
	    	
        }

        // Frame fields are parsed before ENTRADA and SALIDA, so they take the first offsets of
        // iPosiActu. Each TRAMADO tag replaces the previous result, so only the last one is kept.
        NodeList list = doc.getElementsByTagName("TRAMADO");
        for(int i1=0;i1<list.getLength();i1++){
            Node node = list.item(i1);
            CamposTrama  = procesaCampos(node,true);
        }//for
    }catch(Exception TRAMADO_NI){ if (bTramado) throw TRAMADO_NI; }
    }
    else if (iTipo == this.CONECTOR_OCS){
      // OCS connectors must define MODO with both TIPO and ELEMENTO; a missing one is rethrown
      // with the underlying message.
      try{
        this.tipoOCS = verAtributo("MODO","TIPO",doc);
        this.elementoOCS = verAtributo("MODO","ELEMENTO",doc);
      }catch(Exception e){
        throw new Exception("Error en el tratamiento de un conector de OCS: " + e.toString());
      }
    }

    // Input fields receive the PLSQL error entries when applicable. Each ENTRADA replaces the
    // previous result, so only the last one is kept.
    NodeList list = doc.getElementsByTagName("ENTRADA");
    for( int i=0;i<list.getLength();i++){
      Node node = list.item(i);

      CamposEntrada = procesaCampos(node,true);

    }//for


    //Procesamiento de la SALIDA ...
    list = doc.getElementsByTagName("SALIDA");
    // Output fields are parsed without error entries, and their offsets continue from where
    // ENTRADA left iPosiActu.
    for(int i1=0;i1<list.getLength();i1++){
      Node node = list.item(i1);
      CamposSalida = procesaCampos(node);
    }//for

    //Procesamiento de la TRANSFORMACION ...
    list = doc.getElementsByTagName("TRANSFORMAR");
    for(int i1=0;i1<list.getLength();i1++){
        Node node = list.item(i1);
        // The ID is taken from the first TRANSFORMAR that has one, while CamposCalculados comes
        // from the last TRANSFORMAR tag.
        if(nombreTrans==null){
        	try {
        		nombreTrans = verAtributo("ID",node,true);
        	}catch(Exception nombre){
        		nombreTrans=null;
        	}
        }
        CamposCalculados = procesaTransformar(node);
    }

  }

  public void setGeneraFichero(String str){ generaFichero = str; }

  public void setGeneraObjetos(boolean b){ _generaObjetos = b;  }

  /**
   * A null name leaves _generaObjetos unchanged; a non-null name sets it true.
   */
  public void setNombreObjetoRoot(String str){ if (str!=null)_generaObjetos = true; _NombreObjetoRoot = str;  }

  public void setNombreRSPadre(String str){ this.strNombreRSPadre = str;  }

  /**
   * Looks at only the first element with the tag, anywhere in the document. It throws DOM-0011
   * when there is no such tag and DOM-0010 when the attribute is missing, which is why callers
   * wrap optional lookups in try/catch.
   */
  private String verAtributo(String tag, String atributo, Document doc) throws Exception {

  String retorno = "";

  NodeList list = doc.getElementsByTagName(tag);
  if (list.getLength() <1) {
    throw new Exception("DOM-0011: No exite el etiqueta '"+tag+"'");
  }

  //Solo se tiene en cuenta la primera etiqueta encontrada
  Node node = list.item(0);
  Node nodePadre = node.getParentNode();

  Node atribu = node.getAttributes().getNamedItem(atributo);
  if (atribu!=null) retorno = atribu.getNodeValue();
  else{
      throw new Exception("DOM-0010: No exite Atributo '"+atributo+"' en la etiqueta '"+tag+"'");
  }
  return retorno;
  }//verAtributo


  /**
   * Scans the direct children of the element for one whose "nombre" attribute equals atributo and
   * returns that attribute's value; when several match, the last one wins. It returns "" when none
   * match.
   */
  private String verAtributo(String tag, String atributo, Element doc) throws Exception {

  String retorno = "";

  for( int i=0 ; i<doc.getChildNodes().getLength() ; i++)
  {
    Node nodeW = doc.getChildNodes().item(i);
    Node atribu = nodeW.getAttributes().getNamedItem("nombre");

    if (atribu!=null && atribu.getNodeValue().equals(atributo) )
    {
      Node atribu2 = nodeW.getAttributes().getNamedItem("valor");
      retorno=atribu.getNodeValue();
    }
  }
  return retorno;
  }//verAtributo

  /**
   * Non-mandatory lookup: an absent attribute comes back as "" rather than null.
   */
  private String verAtributo(String at, Node n) throws Exception {
    return verAtributo(at,n,false);
  }

  private String verAtributo(String atributo, Node node,boolean ObligAtributo)
                                                    throws Exception
  {

    String retorno = "";

    Node atribu = null;

    // A null node is reported as DOM-0006 instead of failing on the attribute access.
    if (node == null)
    {
    throw new Exception("DOM-0006: VerAtributo(" + atributo + ") El parametro nodo " +
                       "es nulo");
    }
    // getAttributes is only non-null for element nodes, so callers must pass elements.
    atribu = node.getAttributes().getNamedItem(atributo);

    // In mandatory mode an absent attribute throws DOM-0007. Otherwise an absent attribute returns
    // the initial "", so the callers' null checks on optional values see an empty string, not
    // null.
    if (ObligAtributo )
    {
      if (atribu == null)
        throw new Exception("DOM-0007: El atributo '"+atributo+"' no esta definido en la etiqueta.");
      else
      {
        retorno = atribu.getNodeValue();
        if (retorno == null)throw new Exception("DOM-0008: No exite el atributo '"+atributo+"'");
      }
    }//if ObligAtributo
    else
    {
      if (atribu != null)
      {
        retorno = atribu.getNodeValue();
        if (retorno == null)throw new Exception("DOM-0009: No exite el atributo '"+atributo+"'");
      }
    }
    return retorno;
  }//verAtributo


}//class
