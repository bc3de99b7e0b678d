/*
 * Runs a DruidaTransaction business object looked up by service name, possibly several times in
 * batches, and merges its XML output into one element imported into the caller's document.
 * LanzaServicio builds an input map from the positional values, with trama fields overriding them
 * through their condition values. From the second batch on, those condition values are taken from
 * the CAMPO elements of the result gathered so far. The loop stops when the configured end field
 * holds the end value, when no trama conditions exist, or at the batch limit. The first result is
 * imported whole; later results have the children of their chosen ROWSET moved into the matching
 * ROWSET of the first. After the loop the condition values are refreshed from the result, so that
 * getIndice can encode them for a following call.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaTransaction;
import es.calteto.druida.base.ConectorBase;
import es.calteto.druida.base.DruidaConstructor;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class conectorDruidaTransaction implements ConectorBase {
  private String NombreServicio;
  private Vector CamposEntrada;
  private Vector CamposSalida;
  private Vector Total;
  private Vector CamposTrama;
  /**
   * When not empty, holds the end field name, the end value and the parent ROWSET ID at positions
   * 0, 1 and 2.
   */
  private Vector CondicionesTrama;
  private Vector CamposTramaValor;
  /**
   * ID of the ROWSET that receives the rows of later batches; null or "vacio" means the first
   * ROWSET found.
   */
  private String elPadre;
  /**
   * Stays true until an end condition is met, or until getIndice finds a trama field without a
   * condition value.
   */
  private boolean hayMas;
  private String campoFinal;
  private String valorFinal;

  public conectorDruidaTransaction() {
    NombreServicio = "";
    hayMas = true;
  }

  public Object LanzaServicio(
    Propiedades props,
    Vector vAux,
    Document doc,
    Vector vCampos,
    String strMatriz,
    boolean bIgnoraCampoSQL,
    boolean bCuentaTotal,
    HttpServletRequest oRequest) throws Exception{


      Element eDoc;
      Node eNode;
      int iNumeroTramas = 0;
      DruidaTransaction data = null;

      eDoc = null;
      eNode = null;
      NombreServicio = props.getNombreServicio();

      // When the caller passes vCampos, that vector itself is used, so the setValorCondicion calls
      // below change the caller's DruidaCampo objects.
      if (vCampos!=null) {
        CamposTrama = new Vector();
        CamposTrama = vCampos;
      } else {
        CamposTrama = new Vector();
        CamposTrama = props.getCamposTrama();
      }

      CamposTramaValor = new Vector();
      CamposTramaValor = props.getCamposTrama();

      CondicionesTrama = new Vector();
      CondicionesTrama = props.getCondicionesTrama();

      // A batch count of 0 means a limit of 10000 runs.
      int numeroTramas = props.getNumeroTramas();
      if (numeroTramas==0) {
        numeroTramas =10000;
      }
      if (Contexto.getTrazasEnCalienteDesa()) {
        Marca oMarca = new Marca(new Date(),"",null,
                                  "","EJ","conectorDruidaTransaction",
                                  "I","-","S","LanzaServicio - Comprobamos variables");
        oMarca.setTipoTraza("DES");
        Marcador.addMarca(oMarca);
      }
      // Needs at least three elements whenever the vector is not empty.
      if (CondicionesTrama.size()>0) {
        campoFinal = (String)CondicionesTrama.elementAt(0);
        valorFinal = (String)CondicionesTrama.elementAt(1);
        elPadre = (String)CondicionesTrama.elementAt(2);
      }

          //Cogemos el objeto de negocio del constructor
          Object objetoNegocio;
          // A failed lookup and a null result raise the same "not found" exception.
          try {
            objetoNegocio = DruidaConstructor.getObjetoNegocio(NombreServicio);
          } catch (Exception e) {
            throw new Exception("No se ha encontrado el conector " + NombreServicio+ " de tipo DRUIDATRANSACTION");
          }
          if (objetoNegocio==null) {
            throw new Exception("No se ha encontrado el conector " + NombreServicio+ " de tipo DRUIDATRANSACTION");
          }
          data = (DruidaTransaction)objetoNegocio;


          // iniciobase runs once before the loop, while inicio and ejecucion run again for each
          // batch.
          data.iniciobase(oRequest, true, Contexto.getPropiedad("HOT","LOGS"),
            NombreServicio, "DruidaServlet", Contexto.getParser());

          //Llamamos al objeto de negocio
          CamposEntrada = new Vector();
          CamposEntrada = props.getCamposEntrada();
          int size = CamposEntrada.size();
          // Set to 0 once the end value is seen; hayMas turns false at the same moment, so the
          // loop ends without calling the object again.
          int bToRun = 1;

          while(hayMas() && iNumeroTramas<numeroTramas) {
            DruidaCampo campoEntrada;
            DruidaCampo campoTrama;
            Object valorCampo;
            int iCampoTrama = -1;
            if (props.getCondicionesTrama()!=null && props.getCondicionesTrama().size()>0) {
              props.getNumeroTramas();
            }

            //Cargamos el valor de los campos de entrada de la llamada al objeto de negocio
            //Comprobar que no vienen tramados
            Map MapaEntrada = new HashMap();
            // With no trama conditions, hayMas turns false here and exactly one batch runs.
            if (CondicionesTrama.size()==0) {
              hayMas=false;
            } else  if (eDoc!=null) {
                int nCamposTrama = CamposTrama.size();
                for (int i=0;i<nCamposTrama;i++){
                  campoTrama = (DruidaCampo)CamposTrama.elementAt(i);

                  //se obtiene el campo de la transaccion a comprobar
                  NodeList listaCampos = eDoc.getElementsByTagName("CAMPO");
                  // getElementsByTagName searches every descendant of the whole result, so when
                  // each of ten rows holds a CAMPO named after getValorTrama, the last row's value
                  // becomes the next starting value.
                  if (listaCampos!=null && listaCampos.getLength()!=0) {
                    int tamL = listaCampos.getLength();
                    for (int j=0;j<tamL;j++) {
                      Element elemento = (Element)listaCampos.item(j);
                      Node eCampo = elemento;

                      if (elemento.getAttribute("NOMBRE")!=null &&
                          (elemento.getAttribute("NOMBRE").equals(campoTrama.getValorTrama()))) {
                        //Obtenemos el valor
                        String valorNode = eCampo.getNodeValue();
                        if (valorNode==null) {
                          valorNode = elemento.hasAttribute("VALOR") ? elemento.getAttribute("VALOR") : eCampo.getTextContent();
                        }
                        campoTrama.setValorCondicion(valorNode);
                        CamposTrama.setElementAt(campoTrama,i);
                      }
                      // Any CAMPO named like the end field whose value equals the end value stops
                      // the loop before another run.
                      if (elemento.getAttribute("NOMBRE")!=null &&
                          (elemento.getAttribute("NOMBRE").equals(campoFinal))) {
                        //Obtenemos el valor
                        String valorNode = eCampo.getNodeValue();
                        if (valorNode==null) {
                          valorNode = elemento.hasAttribute("VALOR") ? elemento.getAttribute("VALOR") : eCampo.getTextContent();
                        }
                        //Comparacion
                        if (valorNode!=null && valorNode.equals(valorFinal)) {
                          //Si cumple la condicion tenemos que parar ahora sin llamar al object
                          hayMas = false;
                          bToRun = 0;
                        }
                      }
                    }
                }
              }
            }
            for (int i=0;i<size;i++) {
              campoEntrada = (DruidaCampo)CamposEntrada.elementAt(i);
              valorCampo = vAux.elementAt(i);

              //Comprobar que no vienen tramados
              int nCamposTrama = CamposTrama.size();
              for (int j=0;j<nCamposTrama;j++) {
                campoTrama = (DruidaCampo)CamposTrama.elementAt(j);
                if (campoEntrada.getNombre().equals(campoTrama.getNombre())){
                  if (campoTrama.getValorCondicion()!=null) {
                    valorCampo = campoTrama.getValorCondicion();
                  }
                }
              }
              // The texts "null" and "nulo", in any case, count as null. Null values are left out
              // of the map, and the map stores the original object rather than its string form.
              String valorCadena = "";
              if (valorCampo==null) {
                valorCadena=null;
              } else{
                valorCadena=valorCampo.toString();
                if (valorCadena.toLowerCase().equals("null") ||
                    valorCadena.toLowerCase().equals("nulo")) {
                  valorCadena=null;
                }
              }
              // The end condition is also checked on the input values, so a request that already
              // starts at the end value never runs the object.
              if (campoEntrada.getNombre().equals(campoFinal)){
                if (valorCadena!=null && valorCadena.equals(valorFinal)) {
                  hayMas = false;
                  bToRun = 0;
                }
              }

              if (valorCadena!=null){
                MapaEntrada.put(campoEntrada.getNombre(),valorCampo);
              }
            } // Fin for valores de entrada
            data.setTablaEntrada(MapaEntrada);
            if (bToRun==1) {
              data.inicio();
              data.ejecucion();

              // The output element is checked only after the object has run.
              if (data.getConector()==null) {
                throw new Exception("Debe definir el m\u00e9todo setConector en el conector "
                  + NombreServicio + " de tipo DRUIDATRANSACTION");
              }

              // importNode returns a copy that is not attached to doc; eDoc is the root of the
              // gathered result and is what the method returns.
              if (iNumeroTramas==0) {
                //La primera trama todo el xml que nos envian
                eDoc = (Element)doc.importNode(data.getConector(),true);

              } else {
                // The target ROWSET is looked for on every later batch until one is found, then
                // reused. With a parent ID, the last descendant ROWSET with that ID wins, or eDoc
                // itself when it has no nested ROWSET and is that ROWSET. Without one, the first
                // descendant ROWSET or eDoc itself is used.
                if (eNode==null) {
                  //Cogemos el nodo padre
                  NodeList listaRowset  = eDoc.getElementsByTagName("ROWSET");
                  Element eRowset =null;
                  if (elPadre!=null && (elPadre==null||!elPadre.equals("vacio"))) {
                    //Comprobamos el padre de nuestras tramas
                    if (listaRowset!=null) {
                      int tamAux= listaRowset.getLength();
                      if (tamAux!=0) {
                        for (int j=0;j<tamAux;j++){
                          eRowset = (Element)listaRowset.item(j);
                          if (eRowset!=null && eRowset.getAttribute("ID")!=null &&
                              (eRowset.getAttribute("ID").equals(elPadre))) {
                            eNode = eRowset;
                          }
                        }
                      } else {
                        //Sin rowsets anidados se usa el propio elemento si es el ROWSET padre
                        if (eDoc!=null && eDoc.getNodeName()!=null && eDoc.getNodeName().equals("ROWSET")) {
                          if (eDoc.getAttribute("ID")!=null && (eDoc.getAttribute("ID").equals(elPadre))) {
                            eNode = eDoc;
                          }
                        }

                      }
                    }
                  } else {
                    if ((listaRowset!=null) && listaRowset.getLength()!=0) {
                      //Cogemos el primer ROWSET de nuestra transaccion
                      eNode = (Element)listaRowset.item(0);
                    } else {
                      if (eDoc!=null && eDoc.getNodeName()!=null && eDoc.getNodeName().equals("ROWSET")) {
                        eNode = eDoc;
                      }

                    }
                  }//Fin else
                }//Fin if el nodo de crecimiento es null
                //Guardamos el rowset en el que habremos de insertar
                if (eNode!=null) {
                  //Todo bien, entonces importamos el elemento del DOM del conector
                  Element eElement = (Element)doc.importNode(data.getConector(),true);

                  //Recorremos la lista hasta llegar al eltemento que queremos
                  NodeList listaRowset  = eElement.getElementsByTagName("ROWSET");
                  Element eRowset =null;
                  Node eRowsetNuevo = null;
                  if (elPadre!=null && (elPadre==null||!elPadre.equals("vacio"))) {
                    //Comprobamos el padre de nuestras tramas
                    if (listaRowset!=null) {
                      int tamAux= listaRowset.getLength();
                      if (tamAux!=0) {
                        for (int j=0;j<tamAux;j++){
                          eRowset = (Element)listaRowset.item(j);
                          if (eRowset!=null && eRowset.getAttribute("ID")!=null &&
                              (eRowset.getAttribute("ID").equals(elPadre))) {
                            eRowsetNuevo = eRowset;
                          }
                        }
                      } else {
                        //Sin rowsets anidados se usa el propio elemento si es el ROWSET padre
                        if (eElement!=null && eElement.getNodeName()!=null && eElement.getNodeName().equals("ROWSET")) {
                          if (eElement.getAttribute("ID")!=null && (eElement.getAttribute("ID").equals(elPadre))) {
                            eRowsetNuevo = eElement;
                          }
                        }

                      }
                    }
                  } else {
                    if ((listaRowset!=null) && listaRowset.getLength()!=0) {
                      //Cogemos el primer ROWSET de nuestra transaccion
                      eRowsetNuevo = (Element)listaRowset.item(0);
                    } else {
                      if (eElement!=null && eElement.getNodeName()!=null && eElement.getNodeName().equals("ROWSET")) {
                        eRowsetNuevo = eElement;
                      }

                    }
                  }//Fin else

                  //Una vez ya tenemos el nodo padre recuperado, vamos a sacar todos los  rowset e insertarlos
                  if (eRowsetNuevo!=null)    {
                    NodeList listaHijosRowset = eRowsetNuevo.getChildNodes();
                    //recuperamos los hijos del rowset nuevo y se los añadimos al rowset del xml que nos pasa
                    if (listaHijosRowset!=null) {
                      //appendChild mueve el nodo y la lista se actualiza, se toma siempre el primero
                      while (listaHijosRowset.getLength()>0) {
                        Node  eNodeAux = (Node)listaHijosRowset.item(0);
                        eNode.appendChild(eNodeAux);
                      }
                    }
                  }
                }
              }
          }
            // The count also includes a final pass that was stopped by the end condition without
            // running the object.
            iNumeroTramas++;
        }//Fin while hayMas

        //Comprobamos las ultimas para el rowset.getIndice
        Element eFinal = eDoc;
        if (eFinal!=null) {
              DruidaCampo campoTrama;
              int nCamposTrama = CamposTrama.size();
              for (int i=0;i<nCamposTrama;i++) {
                campoTrama = (DruidaCampo)CamposTrama.elementAt(i);
                // As in the loop, the last matching CAMPO in document order decides each trama
                // field's condition value, and any CAMPO holding the end value clears hayMas.
                NodeList listaCampos = eFinal.getElementsByTagName("CAMPO");
                Node eCampo = null;
                if (listaCampos!=null && listaCampos.getLength()!=0) {
                  int tamL = listaCampos.getLength();
                  for (int j=0;j<tamL;j++) {
                    eCampo = listaCampos.item(j);
                    //Obtenemos el valor
                    Element elemento = (Element)listaCampos.item(j);
                    String valorNode = eCampo.getNodeValue();
                    if (valorNode==null) {
                      valorNode = elemento.hasAttribute("VALOR") ? elemento.getAttribute("VALOR") : eCampo.getTextContent();
                    }
                    if (elemento.getAttribute("NOMBRE")!=null &&
                        (elemento.getAttribute("NOMBRE").equals(campoFinal))) {
                      //Comparacion
                      if (valorNode!=null && valorNode.equals(valorFinal)) {
                        //Si cumple la condicion no hay mas tramas
                        hayMas = false;
                      }
                    }
                    if (elemento.getAttribute("NOMBRE")!=null &&
                        (elemento.getAttribute("NOMBRE").equals(campoTrama.getValorTrama()))) {
                      campoTrama.setValorCondicion(valorNode);
                      CamposTrama.setElementAt(campoTrama,i);
                    }
                  }
                }
            }
        }

      return eDoc;
  }

  /**
   * Remains true when the batch limit ended the loop without meeting the end condition, so the
   * caller may ask for more.
   */
  public boolean hayMas() {
    return hayMas;
  }

  /**
   * Encodes each trama field as name#condition#trama, joined by "|". Fields a(10, id) and b(null,
   * x) give "a#10#id|b#null#x". A null condition also sets hayMas to false, so calling this method
   * changes what hayMas() reports afterwards.
   */
  public String getIndice() {
    String strAux = "";
    DruidaCampo campo;
    int nCampos = CamposTrama.size();
    for (int i=0;i<nCampos;i++) {
      campo = (DruidaCampo)CamposTrama.elementAt(i);
      if (strAux.length()>0) {
        strAux = strAux + "|";
      }
      if (campo.getValorCondicion()==null) {
        hayMas = false;
      }
      strAux = strAux + campo.getNombre() +"#"+
                        campo.getValorCondicion() + "#"+
                        campo.getValorTrama();
    }
    if (Contexto.getTrazasEnCalienteDesa()) {
      // Any failure while logging the index is ignored, so the index is still returned.
      try{
        Marca oMarca = new Marca(new Date(),"",null,"",
                                  "EJ","conectorDruidaTransaction",
                                  "I","-","S",
                                  "getIndice = " + strAux);
        oMarca.setTipoTraza("DES");
        Marcador.addMarca(oMarca);
      } catch(Exception e){}
    }
    return strAux;
  }

  /**
   * Returns the same vector whose DruidaCampo objects were updated by the last LanzaServicio call.
   */
  public Vector getVectorTramado() throws Exception{
    if (Contexto.getTrazasEnCalienteDesa()) {
        Marca oMarca = new Marca(new Date(),"",null,
                                  "","EJ","conectorDruidaTransaction",
                                  "I","-","S",
                                  "getVectorTramado = " + CamposTrama);
        oMarca.setTipoTraza("DES");
        Marcador.addMarca(oMarca);
    }
    return CamposTrama;
  }
}
