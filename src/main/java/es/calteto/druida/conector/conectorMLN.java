/*
 * Runs a multiline business service and returns its XML result imported into the caller's
 * document, either remotely through an EJB facade or locally through DruidaMLN. LanzaServicio
 * first packs the service name, request data, parser, random code, input values, tramas and pool
 * into a DruidaDTO. Whichever path runs turns that DTO into a DruidaConector, and that connector's
 * XML is what gets imported. Only the local path copies paging state (hayMas, index, tramado
 * vector) into the fields that the interface getters return.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaConector;
import es.calteto.druida.base.ConectorBase;
import es.calteto.druida.negocio.DruidaDTO;
import es.calteto.druida.negocio.DruidaMLN;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class conectorMLN implements ConectorBase{
    /**
     * Starts true and changes only after a local run, so a remote run leaves whatever the previous
     * call or the initial value set.
     */
    private boolean hayMas=true;
    private Vector CamposTrama=new Vector();
    private String _strIndice="";
    /** Creates a new instance of conectorMLN */
    public conectorMLN(){
    }
    
    public Object LanzaServicio(Propiedades objML,Vector ve,Document doc,Vector vTramas,String codAleatorio,boolean swIndice,boolean swCache,HttpServletRequest peticion) throws Exception {
        String strError = null;
        String strCodigo = null;
        String strMensajeOrigen = null;
        String strQuery = null;

        Object obj = null;
       
        // Comprobamos datos necesarios (contexto seg\u00FAn config y URL)
        // Si falta alguno no se usar\u00E1n ejbs
        boolean usadon = Contexto.getDONExterno();
        // Remote execution needs EJB.CONTEXT and EJB.URL. The class, user and password lookups sit
        // in their own catch blocks, so their failure never disables the remote path.
        if (usadon)
        {
            try
            {
                String ejbContext = Contexto.getPropiedad("EJB.CONTEXT");
                String ejbURL = Contexto.getPropiedad("EJB.URL");
                
                try
                {
                    String ejbClasses = Contexto.getPropiedad("EJB.CLASSES");
                }
                catch(Exception e)
                {
                }
                
                try
                { // usupwd posiblemente nulo
                    String ejbUs = Contexto.getPropiedad("EJB.USER");
                    String ejbPwd = Contexto.getPropiedad("EJB.PASSWORD");                    
                }
                catch(Exception e)
                {
                }
            }
            catch(Exception e)
            {
                // A missing context or URL makes the call fall back to the local business run.
                usadon = false;
            }
        }
        
        DruidaDTO dtoIn = new DruidaDTO();
        dtoIn.set("DRUIDA.MON.PRINCIPAL",objML.getNombreServicio());
        // This tests the configuration flag itself, not usadon, so even after a fallback to local
        // the request travels as a plain HashMap rather than as the servlet request object.
        if (Contexto.getDONExterno())
        {
            HashMap hashMapTmp=new HashMap();
                
            hashMapTmp = generaHash(peticion); 
            dtoIn.set("DRUIDA.REQUEST.ORIGEN",hashMapTmp);
            hashMapTmp=null;
        }
        else
            dtoIn.set("DRUIDA.REQUEST.ORIGEN",peticion==null?"":peticion); 
        dtoIn.set("DRUIDA.PARSER.ORIGEN",Contexto.getParser());
        dtoIn.set("DRUIDA.COD.ALEATORIO",codAleatorio);        
        dtoIn.set("DRUIDA.ENTRADA",ve);
        // A null trama vector is replaced by an empty one, so the business side always receives a
        // Vector.
        dtoIn.set("DRUIDA.TRAMAS",vTramas==null?new Vector():vTramas);
        
        dtoIn.set("DRUIDA.POOL",objML.getPool());
        
        // With development tracing on, the whole input DTO is logged as a DES-type mark before the
        // run.
        if ( Contexto.getTrazasEnCalienteDesa() ){
        	Marca marca = new Marca(new Date(),"",null,"","ML","doGet","I","-","S","DTO Entrada: "+dtoIn.toString());
        	marca.setTipoTraza("DES");
        	Marcador.addMarca(marca);
        }
        
        Element rowset = null;
        if (usadon)
        {
            // Preparamos un CONECTOR EJB que invoca la fachada remota
            DruidaConector dConTmp = null;
            Document docout = null;
            String strConector = "";
	        try 
            {
                // The descriptor declares an EJB connector that calls execute on the facade, with
                // one object input ID_ENTRADA and one object output ID_SALIDA.
                strConector = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>"; // Cabecera
                strConector += "<CONECTOR TIPO="; // Comienzo de órden
                strConector += "\"EJB\""; 
                strConector += " " + "METODO=";
                strConector += "\"execute\""; 
                strConector += " " + "NOMBRE=";
                strConector += "\"es.calteto.druida.negocio.ejb.DruidaFacade\"";
                strConector += " " + "OBSERVACIONES="; // Facultativo
                strConector += "\"Conexión a MLN\"";
                strConector += " " + "REVISION=";
                strConector += "\"3.1\"";
                strConector += ">"; // Cierre de Conector

                strConector += "<ENTRADA>";
                strConector += "<CAMPO ";
                strConector += "NOMBRE=\"ID_ENTRADA\" ";
                strConector += "TIPO=\"OBJETO\" ";
                strConector += "LONGITUD=\"10\"";
                strConector += "/>"; // Final Objeto
                strConector += "</ENTRADA>";

                strConector += "<SALIDA>";
                strConector += "<CAMPO ";
                strConector += "NOMBRE=\"ID_SALIDA\" ";
                strConector += "TIPO=\"OBJETO\" ";
                strConector += "LONGITUD=\"10\"";
                strConector += "/>"; // Final Objeto
                strConector += "</SALIDA>";
                
                strConector += "</CONECTOR>"; // Cierre externo
		        docout = (Document) Contexto.getParser().convierte(strConector.toString());
                Vector vTrIn = new Vector();
                vTrIn.addElement(dtoIn);
                // The DTO is the single input value, so it fills ID_ENTRADA; the remote answer is
                // then read back from ID_SALIDA as a DruidaDTO.
                dConTmp = new DruidaConector(docout,vTrIn,doc,vTramas,peticion,null,false,false); 
                DruidaDTO dtoRespuesta = (DruidaDTO)dConTmp.objeto("ID_SALIDA");
                dConTmp = new DruidaConector();
                // The answer carries the result connector as XML text under DRUIDA_CONECTOR. That
                // text is loaded into a fresh DruidaConector, using a new document when none was
                // given, before being imported into doc.
                dConTmp.setXML((String)dtoRespuesta.get("DRUIDA_CONECTOR"),doc==null?Contexto.getParser().crearDocumento():doc);
                obj = doc.importNode(dConTmp.getXML(),true);
            }
            catch(InvocationTargetException ite)
            {
                
                // The reflective wrapper is dropped, and only the remote exception's text is kept
                // as the new message.
                throw new Exception(ite.getTargetException().toString());
            }
            catch(Exception excp)
            {                
                throw excp;
            }
        }
        else
        {
            //Si la conexi\u00F3n es interna se lanza el negocio en local
            DruidaMLN multilinea = new DruidaMLN();
            
            // Llamamos al dise\u00F1ado en local
            DruidaConector dConT = multilinea.lanzaNegocio(dtoIn);                
            // importNode makes a deep copy owned by doc, so the result can be attached to the
            // caller's tree.
            obj = doc.importNode(dConT.getXML(),true);
            // Paging state is taken from the local run, so that hayMas, getIndice and
            // getVectorTramado report it to the caller.
            hayMas = dConT.hayMas();
            _strIndice  = dConT.getIndice();
            CamposTrama = dConT.getVectorTramado();
        }
        return obj;
    }
    
    /**
     * Se completa el HashMap con todos los par\u00E1metros y atributos de la petici\u00F3n.
     **/
    private HashMap generaHash(HttpServletRequest peticion)throws Exception
    {
        // A null request yields an empty map.
        HashMap map = new HashMap();
        if (peticion!=null)
        {
            for (Enumeration e = peticion.getParameterNames() ; e.hasMoreElements() ;) 
            {
                String name = (String)e.nextElement();
                map.put(name,peticion.getParameter(name));
            }
        
            // Attributes are copied after parameters, so an attribute with the same name replaces
            // the parameter value; getParameter keeps only the first value of a repeated
            // parameter.
            for (Enumeration e =peticion.getAttributeNames() ; e.hasMoreElements() ;) 
            {
                String name = (String)e.nextElement();
                map.put(name,peticion.getAttribute(name));
            }

            return map;
        }
        return map;
    }    
    // IMPLEMENTACI\u00D3N DE LA INTERFAZ   
    public String getIndice()
    {
        return _strIndice;
    }
    public Vector getVectorTramado() throws Exception
    {
        return CamposTrama;
    }
    public boolean hayMas()
    {
        return hayMas;
    }    
}
