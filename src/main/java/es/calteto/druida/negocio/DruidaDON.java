package es.calteto.druida.negocio;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaBase;
import es.calteto.druida.DruidaConector;
import es.calteto.druida.base.DruidaConstructor;
import es.calteto.druida.conector.DruidaCampo;
import es.calteto.druida.parser.ParserBase;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Esta clase es la clase madre de todos los monolitos programados bajo Druida
 * @see DruidaBase
 * @see DruidaDTO
 */
public abstract class DruidaDON extends DruidaBase
{
	//Atributos de clase
    /**
     * Objeto que almacena la información de los campos de entrada que va a llegar mediante un DTO
     * @see DruidaDTO
     */
    private DruidaDTO _dto = null;

    /**
     * Request virtual del monolito
     */
    private HashMap _requestVirtual = null;
    
    /**
     * Lista de camposde la Trama de entrada (en el caso de que exista)
     * @see DruidaCampo
     */
    private Vector CamposTrama = null;
	
	/**
	 * Flag para determinar si hay Más página o página y que se debe continuar mostrando el enlace
	 * Más. Sólo se usará en el caso en que sea necesario. Hará falta en el DTO pasarle un indice
	 * para saber donde comenzar en la siguiente página.
	 */
	private boolean hayMas = false;

	/**
	 * Este indice es una cadena con un conjunto de índices separados por "|" para navegar por el
	 * rowset para la paginación.
	 */
	private String _strIndice = "";
    
    /**
     * Método de instanciación de conectores necesario cuando el DON tiene que lanzar
     * varios conectores. Tendrá que recibir un conector con la forma de un XML y un
     * String con el nombre del tag que le diferenciará con otros tags dentro del XML
     * resultante. El XML deja de ser rowset y pasa a ser una lista de rowset.
     * Ej : <ROOT><ROWSET ID='x'></ROWSET><ROWSET ID="y"></ROWSET></ROOT>
     */
    protected void addConector(DruidaConector objeto, String id) throws Exception {
        // Builds one <ROWSET ID=id> under the document root, even when the connector XML is empty,
        // so a caller always gets a node with that ID. Repeated calls append further ROWSETs, and
        // the root becomes a list of rowsets.
        if (objeto != null) {
            Node nodo = null;
            Element e = getXML().createElement("ROWSET");
            e.setAttribute("ID", id);
            getXML().getDocumentElement().appendChild(e);

            nodo = objeto.getXML();
            // With no child nodes the ROWSET is left empty and nothing is thrown; only a null
            // connector raises an error.
            if (nodo != null && nodo.hasChildNodes()) {
                NodeList nl = nodo.getChildNodes();
                if (nl != null) {
                    int i = 0, total = nl.getLength();
                    for (i = 0; i < total; i++) {
                        Node n = nl.item(i);
                        // Only element children are copied; text, comment and whitespace nodes of
                        // the connector root are dropped.
                        if (n != null && n.getNodeType() == Element.ELEMENT_NODE) {
                            Element el = (Element)n;
                            // importNode with deep=true is required because the node belongs to
                            // the connector's document; appending it directly would fail with a
                            // wrong-document DOM error. The connector's own tree is left
                            // untouched.
                            el = (Element)getXML().importNode(el, true);
                            e.appendChild(el);
                        }
                    }
                } else {
                    // getChildNodes is not expected to return null, so this branch is not normally
                    // reached.
                    throw new Exception("No se puede añadir un conector nulo al DON " + this.getClass().getName());
                }
            }
        } else {
            throw new Exception("No se puede insertar un conector nulo en el DON " + this.getClass().getName());
        }
    }//addConector

    /**
     * Método de instanciación de conectores necesario cuando el DON tiene que lanzar
     * varios conectores. Tendrá que recibir un conector con la forma de un XML y un
     * String con el nombre del tag que le diferenciará con otros tags dentro del XML
     * resultante. El XML deja de ser rowset y pasa a ser una lista de rowset.
     * Ej : <ROOT><ROWSET ID='x'></ROWSET><ROWSET ID="y"></ROWSET></ROOT>
     */
    protected void addConector(DruidaConector objeto, String idActual, String idNuevo) throws Exception {
        // Copies whole ROWSET elements whose ID equals idActual from the connector into a new
        // ROWSET named idNuevo. The result nests ROWSET inside ROWSET, e.g. <ROWSET
        // ID='nuevo'><ROWSET ID='viejo'>...</ROWSET></ROWSET>.
        if (objeto != null)
        {
            Node nodo = null;
            Element e = getXML().createElement("ROWSET");
            e.setAttribute("ID", idNuevo);
            getXML().getDocumentElement().appendChild(e);

            nodo = objeto.getXML();
            if (nodo != null && nodo.hasChildNodes())
            {
                // getElementsByTagName searches all descendants, not just direct children, so
                // nested ROWSETs with a matching ID are also copied. The cast assumes the
                // connector XML is an Element, not a Document.
                NodeList nl = ((Element)nodo).getElementsByTagName("ROWSET");
                if (nl != null)
                {
                    int i = 0;
                    int total = nl.getLength();
                    for (i = 0; i < total; i++)
                    {
                        Node n = nl.item(i);
                        if (n != null && n.getNodeType() == Element.ELEMENT_NODE)
                        {
                            Element el2 = (Element)n;
                            // A missing attribute yields an empty string in DOM, never null, so
                            // only exact ID matches are imported. When nothing matches, an empty
                            // ROWSET remains.
                            if (el2.getAttribute("ID") != null &&
                                el2.getAttribute("ID").equals(idActual)) {
                                el2 = (Element)getXML().importNode(el2, true);
                                e.appendChild(el2);
                            }//if
                        }//if
                    }//for
                }
                else
                {
                    throw new Exception("No se puede añadir un conector nulo al DON " + this.getClass().getName());
                }
            }
        }
        else
        {
            throw new Exception("No se puede insertar un conector nulo en el DON " + this.getClass().getName());
        }
    }//addConector

    /**
     * Método de instanciación de conectores necesario cuando el DON tiene que lanzar
     * varios conectores. Tendrá que recibir un conector con la forma de un XML y un
     * String con el nombre del tag que le diferenciará con otros tags dentro del XML
     * resultante. El XML deja de ser rowset y pasa a ser una lista de rowset.
     * Ej : <ROOT><ROWSET ID='x'></ROWSET><ROWSET ID="y"></ROWSET></ROOT>
     */
    protected void addConector(DruidaDON objetoDON, String id) throws Exception
    {
        // A null DON is silently ignored here, unlike the connector overload which throws.
        // getObjetoConector builds a new connector on each call, so it is created twice.
        if (objetoDON != null && objetoDON.getObjetoConector() != null) {
            DruidaConector objeto = (DruidaConector)objetoDON.getObjetoConector();
            addConector(objeto, id);
        }
    }//addConector

    /**
     * Método de instanciación de conectores necesario cuando el DON tiene que lanzar
     * varios conectores. Tendrá que recibir un conector con la forma de un XML y un
     * String con el nombre del tag que le diferenciará con otros tags dentro del XML
     * resultante. El XML deja de ser rowset y pasa a ser una lista de rowset.
     * Ej : <ROOT><ROWSET ID='x'></ROWSET><ROWSET ID="y"></ROWSET></ROOT>
     */
    protected void addConector(DruidaDON objetoDON, String idActual, String idNuevo) throws Exception
    {
        // Same silent skip of a null DON as the two-argument overload.
        if (objetoDON != null && objetoDON.getObjetoConector() != null) {
            DruidaConector objeto = (DruidaConector)objetoDON.getObjetoConector();
            addConector(objeto, idActual, idNuevo);
        }
    }//addConector

    /**
     * Método de instanciación de un xml y transformarlo en un rowset con el id que se especifique
     * @param objeto Objeto que contiene los datos
     * @param id String con el id que se quiere indicar al hijo del ROOT que es el ROWSET
     */
    protected void addVector(Vector objeto, String id) throws Exception
    {
        // Each inner Vector becomes a ROW, and each element a CAMPO named "campo"+id+index.
        // Example: id "x" and row ["7","Ana"] give ROW ID="7" check="N" with CAMPO campox0="7"
        // and campox1="Ana".
        if (objeto != null)
        {
            int i = 0; //contador de filas
            int j = 0; //contador de campos

            //Preparar el nodo raiz con el identificador que se indica
            Element e = getXML().createElement("ROWSET");
            e.setAttribute("ID", id);
            // The ROWSET is appended before the loop, so a failure part-way leaves a partial
            // ROWSET in the document.
            getXML().getDocumentElement().appendChild(e);

            //primero en el try para leer los vectores y crear el nodo XML
            try
            {
                int numFilas = objeto.size();
                for (i = 0;i < numFilas;i++)
                {
                    Vector vAux = (Vector)objeto.elementAt(i);
                    int numCampos = vAux.size();
                    Element elemento = getXML().createElement("ROW");
                    e.appendChild(elemento);
                    for (j = 0;j < numCampos;j++)
                    {
                        // A null cell throws NullPointerException, and so does a row that is not a
                        // Vector (ClassCastException). Both are reported as "requires a vector of
                        // vectors".
                        String valorAux = vAux.elementAt(j).toString();
                        Element valor = getXML().createElement("CAMPO");
                        //si el campo es el 0 le ponemos como ID a la etiqueta ROW
                        //como un campo más y le ponemos un check="N" para simular ITEMS
                        if (j == 0)
                        {
                            // Field 0 becomes the row ID, and check="N" makes the row look like
                            // an ITEMS selection list. An empty row vector produces a ROW with no
                            // ID.
                            elemento.setAttribute("ID", valorAux);
                            elemento.setAttribute("check", "N");
                        }//if
                        valor.setAttribute("NOMBRE",  "campo" + id + Integer.toString(j));
                        // LONGITUD is the character length of the string form, not a declared
                        // field size.
                        valor.setAttribute("LONGITUD", Integer.toString(valorAux.length()));
                        valor.setAttribute("TIPO", "STRING");
                        valor.appendChild(getXML().createTextNode(valorAux));
                        elemento.appendChild(valor);
                    }//for (j)
                }//for (i)
            }
            catch (Exception error)
            {
                throw new Exception("El método addVector instanciado en el DON " + this.getClass().getName() +
                                    " requere como primer parámetro un vector de vectores");
            }

        }//if (objeto != null)
        else
        {
            throw new Exception("No se puede insertar un vector nulo en el DON " + this.getClass().getName());
        }
    }//addVector

    /**
     * Método para permitir llamar a conectores desde los DONs
     */
    protected DruidaConector conectar(String servicio,
                                      Vector PO) throws Exception
    {
        try {
        	Date inicio = new Date();
        	// Trace marks are written in pairs, "I" at start and "F" at end, sharing the same
        	// start date so that duration can be computed. No "F" mark is written if the connector
        	// throws.
        	if (Contexto.getTrazasEnCalienteArq()) {
	            Marca m = new Marca(inicio,
	                            getAl(),
	                            getRequest(),
	                            (getRequest() != null ? ((ServletRequest)getRequest()).getRemoteHost() : "localhost"),
	                            "ON",
	                            servicio,
	                            "conectar2",
	                            "I",
	                            "S",
	                            "",
	                            PO.toString());
	            Marcador.addMarca(m);
        	}

            //Una trama vacía se pasa al conector como nula
            if (CamposTrama != null && CamposTrama.size() == 0) {
                CamposTrama = null;
            }
            // The connector writes its results into this DON's XML document, which is passed in
            // here.
            DruidaConector conn = new DruidaConector(servicio, PO, getXML(), CamposTrama, getRequest(), getAl(), true, false);

            agregarMarca("DruidaDON: *****************************\r\n" +
                         "¿HayMas? = " + conn.hayMas() + "\r\n" +
                         "¿Indice? = " + conn.getIndice() + "\r\n" +
                         "¿CamposTrama? = " + conn.getVectorTramado() + "\r\n" +
                         "*****************************");

            // hayMas is sticky: once any connector reports more pages it stays true for later
            // calls.
            if (!hayMas)
                setPaginadoHayMas(conn.hayMas());
            // The index is appended, never replaced, so each call adds its own segment followed by
            // "|".
            setPaginadoIndice(conn.getIndice());
            // Trama fields accumulate. When the connector returns this same vector, its elements
            // are appended to themselves.
            setPaginadoCamposTrama(conn.getVectorTramado());

            if (Contexto.getTrazasEnCalienteArq()) {
	            Marca m = new Marca(inicio,
	                            getAl(),
	                            getRequest(),
	                            (getRequest() != null ? ((ServletRequest)getRequest()).getRemoteHost() : "localhost"),
	                            "ON",
	                            servicio,
	                            "conectar2",
	                            "F",
	                            "S",
	                            "",
	                            "");
	            Marcador.addMarca(m);
            }

            return (DruidaConector) conn;
        }
        catch (Exception e)
        {
            throw e;
        }
    }//conectar

    /**
     * Sobrecargamos el método de DruidaBase
     */
    public String conectorParametro(String clave)
    {
        String valor = super.conectorParametro(clave);
        // Real parameters take precedence; the virtual request is consulted only when the base
        // returns null.
        if (valor == null) { //Miramos en los parámetros virtuales
            if (_requestVirtual != null && _requestVirtual.get(clave) != null) {
                valor = (String)_requestVirtual.get(clave);
            }
        }
        return valor;
    }//conectorParametro

    /**
     * Sobrecargamos el método de DruidaBase
     */
    public void conectorParametro(String clave, String valor) throws Exception
    {
        super.conectorParametro(clave, valor);
        // The value is written to both the base and the virtual request, so a later read finds it
        // either way.
        if (_requestVirtual != null) {
            _requestVirtual.put(clave, valor);
        }
    }//conectorParametro

    /**
     * Sobrecargamos el método de DruidaBase
     */
    public Object conectorParametroObjeto(String clave) throws Exception
    {
        Object valor = super.conectorParametroObjeto(clave);
        if (valor == null) { //Miramos en los parámetros virtuales
            if (_requestVirtual != null && _requestVirtual.get(clave) != null) {
                valor = _requestVirtual.get(clave);
            }
        }
        //Si tiene un conector almacenado, lo pasamos de XML a objeto conector
        if (valor instanceof DruidaDTO && ((DruidaDTO)valor).getConector()) {
            DruidaDTO subdto = (DruidaDTO)valor;
            DruidaConector conector = new DruidaConector();
            conector.setXML((String)subdto.get("DRUIDA_CONECTOR"), (getXML() != null ? getXML() : getParser().crearDocumento()));
            valor = conector;
        }
        return valor;
    }//conectorParametroObjeto

    /**
     * Sobrecargamos el método de DruidaBase
     */
    public void conectorParametroObjeto(String clave, Object valor) throws Exception
    {
        super.conectorParametroObjeto(clave, valor);
        if (_requestVirtual == null) {
            return;
        }
        // A connector is stored as its XML string wrapped in a DTO with the conector flag set, so
        // it can be carried in the map and rebuilt by the getter. Without a virtual request, only
        // the base receives the value.
        if (valor instanceof DruidaConector) { //Si es un DruidaConector, guardamos el XML
            DruidaConector conector = (DruidaConector)valor;
            DruidaDTO subdto = new DruidaDTO();
            subdto.setConector(true);
            subdto.set("DRUIDA_CONECTOR", conector.getXMLString());
            _requestVirtual.put(clave, subdto);
        } else {
            _requestVirtual.put(clave, valor);
        }
    }//conectorParametroObjeto

    /**
     * Método principal de la lógica de negocio
     */
    public void ejecucion() throws Exception {
        ejecutaAccion();
    }//ejecucion

    /**
     * Método con la lógica concreta de la acción a realizar por parte del monolito
     */
    public abstract void ejecutaAccion() throws Exception;

    /**
     * Método para conectar con el monolito DON especificado
     * @param mon_nombre    Txt con el nombre del monolito a ejecutar
     * @see DruidaDON#getDON
     */
    public DruidaDON ejecutaDON(String mon_nombre) throws Exception
    {
        // The child DON shares this DON's request, parser, transaction random value, DTO and trama
        // vector, so it runs within the same transaction.
        DruidaDON ondon = getDON(mon_nombre,
                                 (getRequest() != null ? (Object)getRequest() : (Object)_requestVirtual),
                                 getParser(),
                                 getAl(),
                                 _dto,
                                 CamposTrama);

        if (ondon != null && ondon.getDTO() != null)
        {
        	// The child's DTO replaces this DON's DTO; because the same DTO was passed in, this is
        	// normally the same object.
        	setDTO(ondon.getDTO());
        	if (!hayMas) {
                setPaginadoHayMas(ondon.hayMas());
        	}
            // The child's index and trama fields accumulate into this DON's, as with conectar.
            setPaginadoIndice(ondon.getIndice());
            setPaginadoCamposTrama(ondon.getVectorTramado());

        	return ondon;
        }
        else
        {
            throw new Exception("El DON " + mon_nombre + " ha devuelto un objeto inválido. Revise el propio DON y el DTO del mismo.");
        }
    }//ejecutaDON

    /**
     * Método para consultar un valor del DTO de entada
     */
    protected Object get(String valor) throws Exception
    {
        // Throws NullPointerException if no DTO is set, and DruidaDTO.get throws if the key is
        // missing or null.
        return _dto.get(valor);
    }//get

    /**
     * Método de instanciación del DON bajo Druida que verifica el tipo de request y llama al correspondiente
     * @param nombredon txt con el nombre del monolito a instanciar
     * @param objeto Puede ser objeto request o objeto HashMap con datos del request
     * @param parser Parser a utilizar por el monolito
     * @param indicador String con el aleatorio de la transacción
     * @param dto DTO de entrada del monolito
     * @param vTramado Vector con los campos de trama
     * @return objeto DON
     * @see DruidaDON
     * @see DruidaDTO
     */
    public static DruidaDON getDON(String nombredon,
                                   Object objeto,
                                   ParserBase parser,
                                   String indicador,
                                   DruidaDTO dto,
                                   Vector vTramado) throws Exception
    {
        DruidaDON ondon = null;
        // The request object selects the mode: an HTTP request runs as a real request, and a
        // HashMap becomes the virtual request. Anything else, including null, runs with neither.
        if (objeto instanceof HttpServletRequest) {
            ondon = getDONRequest(nombredon,
                                  (HttpServletRequest)objeto,
                                  null,
                                  parser,
                                  indicador,
                                  dto,
                                  vTramado);
        } else {
            if (objeto instanceof HashMap) {
                ondon = getDONRequest(nombredon,
                                      null,
                                      (HashMap)objeto,
                                      parser,
                                      indicador,
                                      dto,
                                      vTramado);
            } else {
                ondon = getDONRequest(nombredon,
                                      null,
                                      null,
                                      parser,
                                      indicador,
                                      dto,
                                      vTramado);
            }
        }
        return ondon;
    }//getDON

    /**
     * Método de instanciación del DON bajo Druida que crea el correspondiente objeto en función del nombre
     * @param nombredon txt con el nombre del monolito a instanciar
     * @param req_ori Objeto request
     * @param req_virtual HashMap con datos del request
     * @param parser Parser a utilizar por el monolito
     * @param indicador String con el aleatorio de la transacción
     * @param dto DTO de entrada del monolito
     * @param vTramado Vector con los campos de trama
     * @return objeto DON
     * @see DruidaDON
     * @see DruidaDTO
     */
    public static DruidaDON getDONRequest(String nombredon,
                                          HttpServletRequest req_ori,
                                          HashMap req_virtual,
                                          ParserBase parser,
                                          String indicador,
                                          DruidaDTO dto,
                                          Vector vTramado) throws Exception
    {
       // An empty trama is normalised to null before it is copied into the new DON.
       if (vTramado != null && vTramado.size() == 0)
           vTramado = null;

       Object obj = null;
       try
       {
            // Any lookup failure is rethrown as "DON not found", losing the original cause.
            obj = DruidaConstructor.getObjetoNegocio(nombredon);
       }
       catch (Exception ex)
       {
            throw new Exception("No se ha encontrado el DON " + nombredon);
       }

       if (obj == null)
           throw new Exception("No se puede inicializar el DON " + nombredon);

       DruidaDON ondon = (DruidaDON)obj;

       //Añadimos los campos de trama
       ondon.setPaginadoCamposTrama(vTramado);

       //inicio de método inicio en la clase DruidaBase para tener acceso a los atributos que están en Contexto
       //y poder fijarlos cuando se trabaje con DONs o MLNs. En modo normal en DruidaBase se puede utilizar
       //inicioNormal y se pueden desactivar aquellos parámetros que se vayan a obtener más a posteriori tras
       //la lectura del DTO en el objeto. Hay métodos get para ello
       ondon.iniciobase(req_ori,
                        true,
                        Contexto.getPropiedad("HOT", "LOGS"),
                        nombredon,
                        "DruidaMLN",
                        parser);

       //Añadimos el aleatorio para el tema de transacción
       ondon.setAl(indicador);

       //Le metemos el DTO al objeto monolito
       ondon.setDTO(dto);

       //Requestsimulado para MLN
       ondon.setRequestVirtual(req_virtual);

       try
       {
           ondon.inicio();
           ondon.ejecucion();
           ondon.agregarMarca("DruidaDON: "+
                              "---------------------------------------\r\n" +
                              "PAGINACION\r\n"+
                              "---------------------------------------\r\n" +
                              "HayMAS:"+ondon.hayMas()+"\r\n"+
                              "Indice:"+ondon.getIndice()+"\r\n" +
                              "vTramado:"+ondon.getVectorTramado()+"\r\n" +
                              "---------------------------------------");

       }
       catch (Exception e)
       {
           throw e;
       }
       return ondon;
   }//getDONRequest

    /**
     * Método de devolución del DTO de entrada del monolito
     * @return DTO de entrada del monolito
     * @see DruidaDTO
     */
    public DruidaDTO getDTO() {
        return _dto;
    }//getDTO

    /**
     * Método para obtener el objeto de entrada convertido en vector
     * @return Vector con datos del objeto de entrada
     */
    public Vector getEntrada() throws Exception
    {
        if (_dto == null)
        {
            throw new Exception("El DTO del DON " +  this.getClass().getName() + " es nulo.");
        }
        // Throws if DRUIDA.ENTRADA is absent; the value is expected to be a Vector.
        return (Vector)_dto.get("DRUIDA.ENTRADA");
    }//getEntrada

    /**
     * Método de devolución del indice de la trama
     * @return String con nombre#condicion#valor de cada campo de trama, separados por "|"
     * @see DruidaCampo
     */
    public String getIndice() {
        StringBuffer buffer = new StringBuffer("");
        // Throws NullPointerException if CamposTrama was never set. Example output: "A#=#1|B#>#2".
        int total = CamposTrama.size();
        for (int i = 0; i < total; i++) {
            DruidaCampo campo = (DruidaCampo)CamposTrama.elementAt(i);
            if (buffer.length() > 0) {
                buffer.append("|");
            }
            buffer.append(campo.getNombre()).append("#").append(campo.getValorCondicion()).append("#")
                  .append(campo.getValorTrama());
        }
        return buffer.toString();
    }//getIndice

    /**
     * Método para obtener el Objeto Conector devuelto durante la ejecución del monolito
     * @return Objeto Conector creado durante la ejecución
     * @see DruidaConector
     */
    public DruidaConector getObjetoConector() throws Exception {
        DruidaConector con = new DruidaConector();
        // A new connector is built over this DON's document root on each call. It carries the
        // accumulated index string rather than the getIndice result.
        con.setXML(getXML().getDocumentElement());
        con.setHayMas(hayMas);
        con.setIndice(_strIndice);
        con.setvTramado(CamposTrama);
        return con;
    }//getObjetoConector

    /**
     * Método de devolución del request virtual
     * @return HashMap con el request simular del monolito
     */
    private HashMap getRequestVirtual() throws Exception {
        return _requestVirtual;
    }//getRequestVirtual

    /**
     * Método de devolución de los campos de trama
     * @return Vector con los campos de trama de llamada al conector
     * @see DruidaCampo
     */
    public Vector getVectorTramado() throws Exception {
        return CamposTrama;
    }//getVectorTramado

    /**
     * Devolvemos el flag por si hay_mas_resultados en la paginación o no
     */
    public boolean hayMas() {
        return hayMas;
    }//hayMas

    /**
     * Método de inicialización de la clase monolito
     */
    public void inicio() throws Exception {
        this.setParsear();
        // Every DON starts from an empty ROWSET2 root; the addConector and addVector methods
        // append under it.
        setXML(getParser().convierte("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><ROWSET2/>"));
        iniciaTransaccion();
    }//inicio

    /**
     * Método de fijación de propiedades del request
     */
    protected void set(String clave, Object valor) throws Exception
    {
        _dto.set(clave, valor);
    }//set

    /**
     * Método de fijación del DTO de entrada del monolito
     * @param o Objeto DTO de entrada a rellenar
     * @see DruidaDTO
     */
    public void setDTO(DruidaDTO o) {
        _dto = o;
    }//setDTO

    /**
     * Vamos a añadir los campos de trama si existen al ciclo de vida buscado
     */
    public void setPaginadoCamposTrama(Vector cTrama) throws Exception
    {
        // Appends to the existing vector rather than replacing it, so repeated calls accumulate.
        // Duplicates are kept.
        if (CamposTrama == null)
            CamposTrama = new Vector();

        if (cTrama != null) {
            for (int i = 0; i < cTrama.size(); i++) {
                Object elemento = cTrama.elementAt(i);
                CamposTrama.addElement(elemento);
            }
        }
    }//setPaginadoCamposTrama

    /**
     * Método para indicar si existe más página o páginas o no.
     * @see #hayMas()
     */
    public void setPaginadoHayMas(boolean hayMasParam) throws Exception {
        // A false value never clears the flag; it can only move from false to true.
        if (hayMasParam) {
            hayMas = true;
        }
    }//setPaginadoHayMas

    /**
     * Método para añadir indices al String principal de indices
     */
    public void setPaginadoIndice(String indice) throws Exception {
        // Example: calls with "a" then "b" give "a|b|". An empty index still adds "|", and a null
        // index adds "null|".
        _strIndice += indice + "|";
    }//setPaginadoIndice

    /**
     * Método de fijación del requestVirtual
     * @param OhashMap Hashmap con datos convertidos desde un request
     */
    private void setRequestVirtual(HashMap OhashMap) throws Exception {
        _requestVirtual = OhashMap;
    }//setRequestVirtual

 }
