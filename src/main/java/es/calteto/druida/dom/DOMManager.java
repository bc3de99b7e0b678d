/*
 * Static helpers that edit and read presentation documents built on org.w3c.dom. They find
 * elements by tag name and attribute value, swap or re-parent nodes, set or drop attributes, and
 * turn CAMPO, ROW and ROWSET subtrees into delimited strings or nested Vectors. Most changes are
 * flagged with drdModificado="S" on the touched element or on its parent. For paginated lists,
 * cargaPaginado and transformarPaginados read a PAGINADO's attributes, run a DruidaConector, put
 * its ROWSET in place and append a cargaInicial call to each PAGINA's onload, escaping the error
 * text with escaparJs. Searches use live NodeLists, which shrink as nodes are removed; several
 * methods return right after their first change, and the eliminarNodo methods step the index back
 * after each removal.
 */
package es.calteto.druida.dom;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaCondicion;
import es.calteto.druida.DruidaConector;
import es.calteto.druida.DruidaConectorException;
import es.calteto.druida.DruidaFiltro;
import es.calteto.druida.DruidaFormato;
import es.calteto.druida.base.DruidaConstructor;
import es.calteto.druida.conector.DruidaCampo;
import es.calteto.druida.util.DruidaTokenizer;
import es.calteto.druida.util.DruidaUtils;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields and every method is static, so the only state shared between calls is the
 * document or element each caller passes in.
 */
public class DOMManager {

    /**
     * Moves matching elements from children into the document. It looks for tag elements under
     * children's first element whose attribute campo equals valor, and for the first of them
     * finds, in document order, a tag element of documento whose parent's attribute padre equals
     * valorPadre. That old element is removed and the matched one appended to the same parent,
     * followed by every tag element with the same campo value found under children elements 1
     * onwards. Only one parent is rewritten; padreBusca and padreHijo only enrich error messages.
     */
    public static void asignar(String tag,
                               String campo,
                               String valor,
                               String padre,
                               String valorPadre,
                               Vector children,
                               Document documento,
                               String padreBusca,
                               String padreHijo) throws Exception {

        // Each flag starts true and is cleared once the search reaches its stage; after a failed
        // search, the first flag still true, tested in the order below, picks the error code.
        boolean noEncuentraTag=true;
        boolean noEncuentraCampo=true;
        boolean noVerificaValor=true;
        boolean noEncuentraNivel=true;
        boolean noEncuentraPadre=true;
        boolean noEncuentraChild=true;
        boolean noEncuentraCampoChild=true;
        boolean noVerificaValorChild=true;

        Node elemento;
        Node elementoHijo;

        // Vector.firstElement throws NoSuchElementException on an empty vector, and that element
        // must be an org.w3c.dom.Element for the cast.
        NodeList lista = ((Element)children.firstElement()).getElementsByTagName(tag);
        int longLista = lista.getLength();
        for (int i=0;i<longLista;i++) {
            noEncuentraTag=false;
            elemento = lista.item(i);
            if(elemento.getAttributes() !=null ) {
                elementoHijo = elemento.getAttributes().getNamedItem(campo);
                if(elementoHijo!=null) {
                    noEncuentraCampo=false;
                    if(elementoHijo.getNodeValue().equals(valor) ) {
                        noVerificaValor=false;
                        // The target list is looked up again for every matching source element; it
                        // is live, but the method returns right after the first removal, so its
                        // shrinking never reaches the loop.
                        NodeList padreNodos = documento.getElementsByTagName(tag);
                        int longPadre = padreNodos.getLength();
                        for (int j=0;j<longPadre;j++) {
                            noEncuentraPadre=false;
                            Node siguiente = padreNodos.item(j);
                            Element parent = (Element)siguiente.getParentNode();
                            Node atributoNombre = parent.getAttributes().getNamedItem(padre);
                            if(atributoNombre !=null) {
                                if(atributoNombre.getNodeValue().equals(valorPadre)) {
                                    // The new element is appended as the last child, not put back
                                    // where the removed one stood; with children X, OLD, Y the
                                    // parent ends as X, Y, NEW. appendChild also detaches elemento
                                    // from its source tree, and under standard DOM it must already
                                    // be owned by documento.
                                    parent.removeChild(siguiente);
                                    parent.appendChild(elemento);
                                    parent.setAttribute("drdModificado","S");
                                    // Se cuelgan también los tags equivalentes del resto de hijos
                                    for(int s=1;s<children.size();s++) {
                                        NodeList listaChild = ((Element)children.elementAt(s)).getElementsByTagName(tag);
                                        int longListaChild = listaChild.getLength();
                                        for (int k=0;k<longListaChild;k++) {
                                            elementoHijo = listaChild.item(k);
                                            if(elementoHijo.getAttributes() !=null ) {
                                                Node elem = elementoHijo.getAttributes().getNamedItem(campo);
                                                if(elem!=null ) {
                                                    if(elem.getNodeValue().equals(valor)) {
                                                        parent.appendChild(elementoHijo);
                                                        parent.setAttribute("drdModificado","S");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Returning here ends both outer loops, so later matches in
                                    // the first child and later qualifying parents are left
                                    // untouched.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example of the error choice: if the first child has tag elements but none with attribute
        // campo, noEncuentraTag is false and noEncuentraCampo is still true, so DOM-0013 is
        // thrown.
        if(noEncuentraTag)
            throw new Exception("DOM-0012: No existe ninguna etiqueta " + tag + " "+padreBusca+".");
        if(noEncuentraCampo)
            throw new Exception("DOM-0013: No existe ninguna etiqueta " + tag + " "+padreBusca+" con el atributo "+campo+".");
        if(noVerificaValor)
            throw new Exception("DOM-0014: No existe ninguna etiqueta " + tag + " "+padreBusca+" donde el atributo "+campo+" tenga el valor "+valor+".");
        if(noEncuentraPadre)
            throw new Exception("DOM-0015: No se ha encontrado ninguna etiqueta "+tag+" "+padreHijo+".");
        if(noEncuentraNivel)
            throw new Exception("DOM-0016: No se ha encontrado ninguna etiqueta "+padreHijo+" con el campo "+padre+"="+valorPadre);
        if(noEncuentraChild)
            throw new Exception("DOM-0017: No existe ninguna etiqueta " + tag + " "+padreBusca+".");
        if(noEncuentraCampoChild)
            throw new Exception("DOM-0018: No existe ninguna etiqueta " + tag + " "+padreBusca+" con el atributo "+campo+".");
        if(noVerificaValorChild)
            throw new Exception("DOM-0019: No existe ninguna etiqueta " + tag + " "+padreBusca+" donde el atributo "+campo+" tenga el valor "+valor+".");
        throw new Exception("DOM-0003: No se ha encontrado ninguna etiqueta "+tag+" que sea hija de otra etiqueta con el atributo "+padre+"=\""+valorPadre+"\"");
    }

    /**
     * Sets attribute atributo to nuevoValor on the first tag element, in document order, whose
     * attribute campo equals valor and which already has atributo; the element itself, not its
     * parent, gets drdModificado. An element that matches campo but lacks atributo is passed over
     * and the search goes on. When nothing qualifies DOM-0004 is thrown, so the attribute is never
     * created.
     */
    public static void asignar(String tag,
                               String campo,
                               String valor,
                               String atributo,
                               String nuevoValor,
                               Document document ) throws Exception {

        // A null value is rejected before any node is touched, so this failure leaves the document
        // unchanged.
        if(nuevoValor==null)
            throw new Exception("Est\u00e1 intentando asignar un valor nulo en el atributo "+atributo+" del tag "+tag);

        NodeList elementos = document.getElementsByTagName(tag);
        int longElementos=elementos.getLength();
        for (int i=0;i<longElementos;i++) {
            Node item = elementos.item(i);
            Element padre = (Element)item.getParentNode();
            Node attrName = item.getAttributes().getNamedItem(campo);
            if(attrName !=null) {
                if(attrName.getNodeValue().equals(valor)  ) {
                    Node nodoValor = item.getAttributes().getNamedItem(atributo);
                    if(nodoValor !=null) {
                        nodoValor.setNodeValue(nuevoValor);
                        ((Element)item).setAttribute("drdModificado","S");
                        return;
                    }
                }
            }
        }
        throw new Exception("DOM-0004: No se ha encontrado ninguna etiqueta "+tag+" con el atributo "+campo+"=\""+valor+"\" y el atributo "+atributo+"=\""+nuevoValor+"\". Compruebe si no ha definido alg\u00fan atributo en el Objeto de Presentaci\u00f3n.");
    }

    /**
     * Moves a tag element found under elementoPadre into documento, replacing the first tag
     * element whose parent's attribute nombrePadre equals valorPadre. A candidate qualifies when
     * it lacks attribute campo or when campo equals valorCampo. As in the other overloads, the
     * replacement is appended last under that parent and the method returns after one replacement;
     * otherwise it throws the first DOM error whose flag is still set.
     */
    public static void asignar(String tag,
                               String campo,
                               String valorCampo,
                               String nombrePadre,
                               String valorPadre,
                               org.w3c.dom.Element elementoPadre,
                               Document documento,
                               String padreBusca,
                               String padreHijo) throws Exception {
        boolean noEncuentraTag=true;
        boolean noEncuentraCampo=true;
        boolean noVerificaValorCampo=true;
        boolean noEncuentraPadre=true;
        boolean noEncuentraNivel=true;

        String nombreTag = tag;
        // When the document's root is PREPARSEADO the search is skipped: colgar attaches a deep
        // copy of elementoPadre under the first SELECT whose NAME equals valorPadre, and tag,
        // campo and valorCampo play no part.
        if( documento.getDocumentElement()!=null )
            if( documento.getDocumentElement().getTagName().equals("PREPARSEADO"))
            {
                colgar("SELECT","NAME",valorPadre,elementoPadre, documento);
                return;
            }
        Element elemento = elementoPadre;
        if(elementoPadre!=null)
            if(elementoPadre.getNodeName()!=null)
                if(elementoPadre.getNodeName().equals(tag)){
                    elemento = documento.createElement("CONECTOR");
                    elemento.appendChild(elementoPadre);
                    elemento.setAttribute("drdModificado","S");
                }

        NodeList nodos = elemento.getElementsByTagName(nombreTag);
        int longNodos = nodos.getLength();
        for (int i=0;i<longNodos;i++) {
            noEncuentraTag=false;
            Node siguiente = nodos.item(i);
            if(siguiente.getAttributes()==null) {
                NodeList nodo = documento.getElementsByTagName(tag);
                int longNodo = nodo.getLength();
                for (int j=0;j<longNodo;j++) {
                    noEncuentraPadre=false;
                    Node siguienteNodo = nodo.item(j);
                    Element parentNode = (Element)siguienteNodo.getParentNode();
                    Node atributoNombre = parentNode.getAttributes().getNamedItem(nombrePadre);
                    if(atributoNombre !=null) {
                        if(atributoNombre.getNodeValue().equals(valorPadre)) {
                            parentNode.removeChild(siguienteNodo);
                            parentNode.appendChild(siguiente);
                            parentNode.setAttribute("drdModificado","S");
                            return;
                        }
                    }
                }
            }else {
                // A candidate without attribute campo is moved just like a matching one; with
                // campo ID and valorCampo 7, both <T/> and <T ID="7"/> qualify but <T ID="8"/>
                // does not.
                Node atributoNombre = siguiente.getAttributes().getNamedItem(campo);
                if(atributoNombre==null)  {
                    NodeList nodo = documento.getElementsByTagName(tag);
                    int longNodo = nodo.getLength();
                    for (int j=0;j<longNodo;j++) {
                        noEncuentraPadre=false;
                        Node siguienteNodo = nodo.item(j);
                        Element parentNode = (Element)siguienteNodo.getParentNode();
                        Node atributoPadre = parentNode.getAttributes().getNamedItem(nombrePadre);
                        if(atributoPadre !=null) {
                            if(atributoPadre.getNodeValue().equals(valorPadre)) {
                                parentNode.removeChild(siguienteNodo);
                                parentNode.appendChild(siguiente);
                                parentNode.setAttribute("drdModificado","S");
                                return;
                            }
                        }
                    }
                }else {
                    noEncuentraCampo=false;
                    if(atributoNombre.getNodeValue().equals(valorCampo)) {
                        noVerificaValorCampo=false;
                        NodeList nodo = documento.getElementsByTagName(tag);
                        int longNodo = nodo.getLength();
                        for (int j=0;j<longNodo;j++) {
                            noEncuentraPadre=false;
                            Node siguienteNodo = nodo.item(j);
                            Element parentNode = (Element)siguienteNodo.getParentNode();
                            Node atributoPadre = parentNode.getAttributes().getNamedItem(nombrePadre);
                            if(atributoPadre !=null) {
                                if(atributoPadre.getNodeValue().equals(valorPadre)) {
                                    parentNode.removeChild(siguienteNodo);
                                    parentNode.appendChild(siguiente);
                                    parentNode.setAttribute("drdModificado","S");
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reaching the parent stage without a match ends with DOM-0016, since noEncuentraNivel is
        // not cleared in this method.
        if(noEncuentraTag)
            throw new Exception("DOM-0012: No existe ninguna etiqueta " + tag + " "+padreBusca+".");
        if(noEncuentraCampo)
            throw new Exception("DOM-0013: No existe ninguna etiqueta " + tag + " "+padreBusca+" con el atributo "+campo+".");
        if(noVerificaValorCampo)
            throw new Exception("DOM-0014: No existe ninguna etiqueta " + tag + " "+padreBusca+" donde el atributo "+campo+" tenga el valor "+valorCampo+".");
        if(noEncuentraPadre)
            throw new Exception("DOM-0015: No se ha encontrado ninguna etiqueta "+tag+" "+padreHijo+".");
        if(noEncuentraNivel)
            throw new Exception("DOM-0016: No se ha encontrado ninguna etiqueta "+padreHijo+" con el campo "+nombrePadre+"="+valorPadre);

        throw new Exception("DOM-0003: No se ha encontrado ninguna etiqueta "+tag+" que sea hija de otra etiqueta con el atributo "+nombrePadre+"=\""+valorPadre+"\"");
    }

    /**
     * Works like the Vector overload but with one source for each step. A tag element under
     * elemento whose campo equals campoValor replaces the first tag element of doc whose parent
     * has nombrePadre equal to valorPadre. Then the first tag element under hijo with the same
     * campo value is appended to that parent as well. The method returns only after that second
     * append, so doc can already have been changed when an exception is finally thrown.
     */
    public static void asignar( String tag,
                                String campo,
                                String campoValor,
                                String nombrePadre,
                                String valorPadre,
                                Element elemento,
                                Element hijo,
                                Document doc,
                                String padreBusca,
                                String padreHijo) throws Exception  {
        boolean noEncuentraTag=true;
        boolean noEncuentraCampo=true;
        boolean noVerificaValor=true;
        boolean noEncuentraPadre=true;
        boolean noValidaNivel=true;
        boolean noEncuentraChild=true;
        boolean noValidaCampoCHild=true;
        boolean noVerificaChild=true;

        NodeList nodeList = elemento.getElementsByTagName(tag);
        int longNodeList = nodeList.getLength();
        for (int i=0;i<longNodeList;i++) {
            noEncuentraTag=false;
            Node siguienteElemento = nodeList.item(i);
            if(siguienteElemento.getAttributes() !=null ) {
                Node item = siguienteElemento.getAttributes().getNamedItem(campo);
                if(item!=null) {
                    noEncuentraCampo=false;
                    String nodeValue = item.getNodeValue();
                    if(nodeValue.equals(campoValor)) {
                        noVerificaValor=false;
                        NodeList nodeListPadre  = doc.getElementsByTagName(tag);
                        int longNodesPadre = nodeListPadre.getLength();
                        for (int j=0;j<longNodesPadre;j++) {
                            noEncuentraPadre=false;
                            Node nodo = nodeListPadre.item(j);
                            Element padreNodo = (Element)nodo.getParentNode();
                            Node nodoAtributo = padreNodo.getAttributes().getNamedItem(nombrePadre);
                            if(nodoAtributo!=null) {
                                String atributo = nodoAtributo.getNodeValue();
                                if(atributo.equals(valorPadre)) {
                                    noValidaNivel=false;
                                    padreNodo.removeChild(nodo);
                                    padreNodo.appendChild(siguienteElemento);
                                    padreNodo.setAttribute("drdModificado","S");
                                    NodeList result2 = hijo.getElementsByTagName(tag);
                                    int longResult2 = result2.getLength();
                                    for (int s=0;s<longResult2;s++) {
                                        noEncuentraChild=false;
                                        Node subNodo = result2.item(s);
                                        if(subNodo.getAttributes() !=null ) {
                                            Node atributoNodo = subNodo.getAttributes().getNamedItem(campo);
                                            if(atributoNodo !=null) {
                                                noValidaCampoCHild=false;
                                                String valorAtributo = atributoNodo.getNodeValue();
                                                if(valorAtributo.equals(campoValor)) {
                                                    padreNodo.appendChild(subNodo);
                                                    padreNodo.setAttribute("drdModificado","S");
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if a parent with nombrePadre equal to valorPadre was found but hijo has no tag
        // elements, every earlier flag is clear and noEncuentraChild selects DOM-0017.
        if(noEncuentraTag)
            throw new Exception("DOM-0012: No existe ninguna etiqueta " + tag + " "+padreBusca+".");
        if(noEncuentraCampo)
            throw new Exception("DOM-0013: No existe ninguna etiqueta " + tag + " "+padreBusca+" con el atributo "+campo+".");
        if(noVerificaValor)
            throw new Exception("DOM-0014: No existe ninguna etiqueta " + tag + " "+padreBusca+" donde el atributo "+campo+" tenga el valor "+ campoValor+".");
        if(noEncuentraPadre)
            throw new Exception("DOM-0015: No se ha encontrado ninguna etiqueta "+tag+" "+padreHijo+".");
        if(noValidaNivel)
            throw new Exception("DOM-0016: No se ha encontrado ninguna etiqueta "+padreHijo+" con el campo "+nombrePadre+"="+valorPadre);
        if(noEncuentraChild)
            throw new Exception("DOM-0017: No existe ninguna etiqueta " + tag + " "+padreBusca+".");
        if(noValidaCampoCHild)
            throw new Exception("DOM-0018: No existe ninguna etiqueta " + tag + " "+padreBusca+" con el atributo "+campo+".");
        if(noVerificaChild)
            throw new Exception("DOM-0019: No existe ninguna etiqueta " + tag + " "+padreBusca+" donde el atributo "+campo+" tenga el valor "+campoValor+".");

        throw new Exception("DOM-0003: No se ha encontrado ninguna etiqueta "+tag+" que sea hija de otra etiqueta con el atributo "+nombrePadre+"=\""+valorPadre+"\"");
    }

    /**
     * Sets check="S" on one ROW of a COMBO. Among COMBO elements whose attribute named by nombre
     * equals valorCampo, it walks each ROWSET child's rows and their CAMPO children. It marks the
     * first row holding a CAMPO whose NOMBRE equals campoNombre and whose value equals campoValor;
     * that value is the VALOR attribute when present, otherwise any text child. Other rows keep
     * whatever check attribute they had, so earlier selections are not cleared.
     */
    public static void asignar(   String tag,
                                  String nombre,
                                  String valorCampo,
                                  Document documento,
                                  String tipo,
                                  String valorAtributo,
                                  String campoNombre,
                                  String campoValor )throws Exception {

        Node nodoCombo,nodo,siguienteChild,siguienteElemento,childNode;

        // Any tag other than COMBO is refused before the document is read.
        if(!tag.equals("COMBO"))
            throw new Exception("DOM-0017: El TAG requerido para esta operaci\u00f3n debe ser COMBO");

        NodeList nodes = documento.getElementsByTagName(tag);
        // Every COMBO visited before a match must carry the attribute named by nombre; otherwise
        // DOM-0019 is thrown even if a later COMBO would have matched.
        for (int i=0;i<nodes.getLength();i++) {
            nodo = nodes.item(i);
            if(nodo.getAttributes() ==null )
                throw new Exception("DOM-0018: El TAG COMBO no tiene definido ning\u00fan atributo");
            else {
                Node atributoNodo = nodo.getAttributes().getNamedItem(nombre);
                if(atributoNodo==null)
                    throw new Exception("DOM-0019: El TAG COMBO no tiene definido el atributo NOMBRE");
                else {
                    if(atributoNodo.getNodeValue().equals(valorCampo)) {
                        for(int j=0;j<nodo.getChildNodes().getLength();j++) {
                            nodoCombo = nodo.getChildNodes().item(j);
                            if(nodoCombo.getNodeName().equals("ROWSET")){
                                NodeList listaRowset = nodoCombo.getChildNodes();
                                for(int k=0;k<listaRowset.getLength();k++) {
                                    siguienteElemento = listaRowset.item(k);
                                    NodeList listaElementos = siguienteElemento.getChildNodes();
                                    for(int l=0;l<listaElementos.getLength();l++) {
                                        siguienteChild = listaElementos.item(l);
                                        if(siguienteChild.getNodeName().equals("CAMPO")){
                                            if(siguienteChild.getAttributes() ==null)
                                                throw new Exception("DOM-19: El tag CAMPO no tiene atributos");
                                            Node campoChild = siguienteChild.getAttributes().getNamedItem("NOMBRE");
                                            Node valorChild = siguienteChild.getAttributes().getNamedItem("VALOR");
                                            if(valorChild!=null ) {
                                                // Example: with campoNombre COD and campoValor ES, a
                                                // row with <CAMPO NOMBRE="COD" VALOR="ES"/> is
                                                // marked here, and one with <CAMPO
                                                // NOMBRE="COD">ES</CAMPO> is marked through the text
                                                // branch below.
                                                if(campoChild.getNodeValue().equals(campoNombre) && valorChild.getNodeValue().equals(campoValor)) {
                                                    // Valor clave, setear chequeo Y salir
                                                    ((Element)nodoCombo.getChildNodes().item(k)).setAttribute("check","S");
                                                    ((Element)nodo).setAttribute("drdModificado","S");
                                                    return;
                                                }
                                            } else {
                                                if(campoChild.getNodeValue().equals(campoNombre)){
                                                    if(siguienteChild.getChildNodes()!=null)
                                                        for(int w=0;w<siguienteChild.getChildNodes().getLength();w++) {
                                                            childNode = siguienteChild.getChildNodes().item(w);
                                                            // Only text children are compared, each one
                                                            // separately, so a value split across several text
                                                            // nodes or held in a CDATA section does not match.
                                                            if(childNode.getNodeType()==Node.TEXT_NODE) {
                                                                if( childNode.getNodeValue().equals(campoValor)) {
                                                                    ((Element)nodoCombo.getChildNodes().item(k)).setAttribute("check","S");
                                                                    ((Element)nodo).setAttribute("drdModificado","S");
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new Exception("DOM-0004: No se ha encontrado ninguna etiqueta CAMPO con el atributo VALOR=\""+campoValor+"\". Compruebe si no ha definido alg\u00fan atributo en el Objeto de Presentaci\u00f3n.");
    }

    /**
     * Replaces, in documento, the first tag element whose parent has attribute campo equal to
     * valor with conector (or with a ROWSET inside it). The node is appended last under that
     * parent and the parent is marked. DOM-0001 is thrown when documento has no tag element at
     * all, and DOM-0002 when none sits under a matching parent.
     */
    public static void asignar(String tag, String campo, String valor, Element conector,Document documento) throws Exception {

        boolean noEncuentraTag=true;
        boolean noEncuentraPadre=true;

        Element elemento = conector;

        boolean limpiarNodo=false;
        if(elemento!=null)
            if(elemento.getNodeName()!=null)
                if(elemento.getNodeName().equals("ROWSET2"))
                    limpiarNodo=true;
        // For a ROWSET2 wrapper, the node inserted is a ROWSET directly under a ROWSET2. The loop
        // keeps overwriting, so the last one in document order wins: <ROWSET2><ROWSET
        // ID="a"/><ROWSET ID="b"/></ROWSET2> inserts only b. If none qualifies, the ROWSET2 itself
        // is inserted.
        if(limpiarNodo) {
            NodeList myNodeList = elemento.getElementsByTagName("ROWSET");
            if(myNodeList!=null) {
                int len = myNodeList.getLength();
                for(int i=0;i<len;i++) {
                    Node item = myNodeList.item(i);
                    Element parent = (Element)item.getParentNode();
                    if(parent!=null)
                        if(parent.getNodeName()!=null)
                            if(parent.getNodeName().equals("ROWSET2"))
                                elemento = (Element)item;
                }
            }
        }

        NodeList lista = documento.getElementsByTagName(tag);
        int longLista =  lista.getLength();
        if(longLista>0) {
            boolean noHay=true;
            for(int i=0; i<longLista && noHay;i++) {
                noEncuentraTag=false;
                Node nodoLista = lista.item(i);
                Element siguiente = (Element)nodoLista.getParentNode();
                Node nodoValor = siguiente.getAttributes().getNamedItem(campo);
                if(nodoValor !=null) {
                    if(nodoValor.getNodeValue().equals(valor)) {
                        noEncuentraPadre=false;
                        siguiente.removeChild(nodoLista);
                        siguiente.appendChild(elemento);
                        siguiente.setAttribute("drdModificado","S");
                        noHay=true;
                        return;
                    }
                }
            }
        }
        if(noEncuentraTag)
            throw new Exception("DOM-0001: No se ha encontrado ninguna etiqueta "+tag+".");
        if(noEncuentraPadre)
            throw new Exception("DOM-0002: No se ha encontrado ninguna etiqueta "+tag+" que sea hija de otra etiqueta con el atributo "+campo+"=\""+valor+"\"");
    }

    /**
     * Through cambiarAtributo, sets the attribute whose name is the third argument, valor, on
     * every tag element of documento that already has it, marking their parents. The new value
     * comes from verAtributo on conector: the valor attribute of the last direct child of conector
     * whose nombre equals campo. When there is no such child the value is the empty string, which
     * still overwrites the attribute.
     */
    public static void asignar( String tag,
                                String campo,
                                String valor,
                                org.w3c.dom.Element conector,
                                Document documento,
                                boolean crear ) throws Exception {

        String valorAtributo="";

        cambiarAtributo(
            tag,
            valor,
            verAtributo(tag, campo, conector),
            documento);
    }

    /**
     * For every tag element whose attribute campo equals name, replaces the first child with a
     * text node holding enlace and marks the element. Only the first child is removed, so with
     * children A and B the result is B followed by the new text; an element with no children
     * simply receives the text. Returns the same doc it was given.
     */
    public static org.w3c.dom.Document asignarDentro(
        String tag,
        String campo,
        String name,
        String enlace,
        org.w3c.dom.Document doc ) throws Exception
    {
        NodeList find = doc.getElementsByTagName(tag);
        int longFind  = find.getLength();
        for(int i=0;i<longFind;i++) {
            Node nodo = find.item(i);
            Node atributoNodo = nodo.getAttributes().getNamedItem(campo);
            if(atributoNodo !=null) {
                if(atributoNodo.getNodeValue().equals(name)  ) {
                    if(nodo.hasChildNodes())
                        nodo.removeChild(nodo.getFirstChild());

                    nodo.appendChild(doc.createTextNode(enlace));
                    ((Element)nodo).setAttribute("drdModificado","S");
                }
            }
        }
        return doc;
    }

    /**
     * Same as the full buscar with prefix "[", suffix "]" and separator ","; a ROWSET holding one
     * ROW with CAMPO values a and b gives "[[a,b]]", or "[['a','b']]" when comillas is true.
     */
    public static String buscar  ( String   referencia,
                                   String   campoNombre,
                                   String   tipo,
                                   boolean  comillas,
                                   Element doc) throws Exception {
        return buscar(
            referencia,
            campoNombre,
            tipo,
            comillas,
            doc,
            "[",
            "]",
            ",");
    }

    /**
     * Obtiene el valor de un campo (TEXT, VAR, LABEL, LABELC) o de un rowset como cadena,
     * usando el prefijo, sufijo y separador indicados.
     *
     * @param referencia no se usa
     * @param campoNombre nombre del campo o ID del rowset
     * @param tipo tipo del elemento
     * @param comillas si los valores van entre comillas simples
     * @param doc conector donde buscar
     * @param prefijo prefijo de cada rowset o fila
     * @param sufijo sufijo de cada rowset o fila
     * @param separador separador entre valores
     * @return cadena con los valores encontrados
     * @exception Exception Errores en los datos.
     */
    public static String buscar(    String   referencia,
                                    String   campoNombre,
                                    String   tipo,
                                    boolean  comillas,
                                    Element doc,
                                    String   prefijo,
                                    String   sufijo,
                                    String   separador) throws Exception {

        String op = tipo;
        int i, n;

        StringBuffer r = new StringBuffer();

        boolean encontrado=false;
        // Field types take the first CAMPO in doc's subtree whose NOMBRE equals campoNombre;
        // NOMBRE="X" VALOR="O'Neil" with comillas and the default delimiters gives "['O\'Neil']".
        if (op.equals("TEXT") || op.equals("VAR") || op.equals("LABEL") || op.equals("LABELC") ) { // Si es un TEXT o LABEL
            NodeList nodos = doc.getElementsByTagName("CAMPO");
            int nodosLength = nodos.getLength();
            for (i = 0; i < nodosLength && encontrado == false; i++) {
                Node n1 = (Node) nodos.item(i);
                if (n1.getNodeType() == Node.ELEMENT_NODE && n1.getAttributes().getNamedItem("NOMBRE") != null && n1.getAttributes().getNamedItem("NOMBRE").getNodeValue().equals(campoNombre)) {
                    // Encontramos el campo
                    encontrado = true;
                    String h= obtenCampo((Element) n1,comillas);
                    r = new StringBuffer(prefijo).append(comillas ? "'" : "").append(h).append(comillas ? "'" : "").append(sufijo);
                }
            }
            // When no CAMPO matched, the result still has the delimiters around an empty value:
            // "['']" with comillas, "[]" without.
            if(r.length() == 0)
                r = new StringBuffer(prefijo).append(comillas ? "'" : "").append(comillas ? "'" : "").append(sufijo);

        }
        else {
            // Es una sql
            NodeList nodos = doc.getElementsByTagName("ROWSET");
            int nodosLength = nodos.getLength();
            if(nodosLength>0) {
                // The first ROWSET in document order wins if it either has ID equal to campoNombre
                // or has no attributes at all, so an attribute-less ROWSET placed before the named
                // one is used instead; setting n to 1 stops the loop after one.
                for (i = 0, n = 0; i < nodosLength && n == 0; i++) {
                    Node n1 = (Node) nodos.item(i);
                    if(n1.getNodeType() == Node.ELEMENT_NODE && n1.getAttributes().getNamedItem("ID") != null && n1.getAttributes().getNamedItem("ID").getNodeValue().equals(campoNombre) ) {
                        n = 1;
                        r.append(obtenDato((Element) n1, "",comillas,prefijo,sufijo,separador));
                    }
                    else if(n1.getNodeType() == Node.ELEMENT_NODE && n1.getAttributes().getLength() == 0 ) {
                        n = 1;
                        r.append(obtenDato((Element) n1,"",comillas,prefijo,sufijo,separador));
                    }
                }
            }
            else {
                // getElementsByTagName does not include doc itself, so a doc that is a ROWSET with
                // no nested ROWSET is rendered here.
                if(doc.getNodeName().equals("ROWSET"))
                    r.append(obtenDato(doc, "",comillas,prefijo,sufijo,separador));
            }
        }

        // Line breaks inside values become the two-character sequences \r and \n, so the result
        // holds none. The empty-value markers from obtenCampo are removed last, which leaves ''
        // for an empty quoted value.
        r = DruidaUtils.drd30_Reemplazar_Buffer(r,"\r","\\r");
        r = DruidaUtils.drd30_Reemplazar_Buffer(r,"\n","\\n");
        r = DruidaUtils.drd30_Reemplazar_Buffer(r,"#BORRA_VACIO#","");
        return r.toString();
    }

    /**
     * Uses the same selection rules as buscar, but values come from obtenCampoParaFichero, line
     * breaks are kept as they are, and a separator written right after a CR LF pair is dropped.
     */
    public static String buscarParaFichero( String   referencia,
                                            String   campoNombre,
                                            String   tipo,
                                            boolean  comillas,
                                            Element doc,
                                            String   prefijo,
                                            String   sufijo,
                                            String   separador) throws Exception {

        String op = tipo;
        int i;

        StringBuffer r = new StringBuffer();

        boolean encontrado=false;
        if (op.equals("TEXT") || op.equals("VAR") || op.equals("LABEL") || op.equals("LABELC") ) { // Si es un TEXT o LABEL
            NodeList nodos = doc.getElementsByTagName("CAMPO");
            int nodosLength = nodos.getLength();
            for (i = 0; i < nodosLength && encontrado == false; i++) {
                Node n1 = (Node) nodos.item(i);
                if (n1.getNodeType() == Node.ELEMENT_NODE && n1.getAttributes().getNamedItem("NOMBRE") != null && n1.getAttributes().getNamedItem("NOMBRE").getNodeValue().equals(campoNombre)) {
                    // Encontramos el campo
                    encontrado = true;
                    r = new StringBuffer(prefijo) ;
                    r.append(comillas ? "'" : "");
                    r.append(obtenCampoParaFichero((Element) n1,comillas));
                    r.append(comillas ? "'" : "");
                    r.append(sufijo);
                }
            }

            // This tests the found flag, so an unmatched field yields prefijo, two quotes when
            // comillas is set, and sufijo.
            if(!encontrado) {
                r = new StringBuffer(prefijo) ;
                r.append(comillas ? "'" : "");
                r.append(comillas ? "'" : "");
                r.append(sufijo);
            }

        }
        else {
            // Es una sql
            NodeList nodos = doc.getElementsByTagName("ROWSET");
            int nodosLength = nodos.getLength();
            if(nodosLength>0) {
                for (i = 0; i < nodosLength && encontrado == false; i++) {
                    Node n1 = (Node) nodos.item(i);
                    if(n1.getNodeType() == Node.ELEMENT_NODE && n1.getAttributes().getNamedItem("ID") != null && n1.getAttributes().getNamedItem("ID").getNodeValue().equals(campoNombre) ) {
                        encontrado= true;
                        r.append(obtenDatoParaFichero((Element) n1, "",comillas,prefijo,sufijo,separador));
                    }
                    else if(n1.getNodeType() == Node.ELEMENT_NODE && n1.getAttributes().getLength() == 0 ) {
                        encontrado = true;
                        r.append(obtenDatoParaFichero((Element) n1,"",comillas,prefijo,sufijo,separador));
                    }
                }
            }
            else {
                if(doc.getNodeName().equals("ROWSET"))
                    r.append(obtenDatoParaFichero(doc, "",comillas,prefijo,sufijo,separador));
            }
        }

        r = DruidaUtils.drd30_Reemplazar_Buffer(r,"#BORRA_VACIO#","");
        // Worked example with prefijo "", sufijo "\r\n" and separador ";": rows (a,b) and (c)
        // build "a;b\r\n;c\r\n\r\n", because the CAMPO after a row break still gets a separator.
        // This replacement turns it into "a;b\r\nc\r\n\r\n".
        r = DruidaUtils.drd30_Reemplazar_Buffer(r,"\r\n"+separador,"\r\n");
        return r.toString();
    }

    /**
     * Changes atributo on the first tag element whose campo equals valor, then stops. That element
     * is marked drdModificado even when it has no atributo and nothing changed. Unlike the asignar
     * with the same parameters, it never throws when nothing matches and never looks past the
     * first campo match.
     */
    public static void cambiarAtributo(String tag, String campo, String valor, String atributo, String nuevoValor, Document document ) throws Exception
    {
        if(nuevoValor==null)
            throw new Exception("Est\u00e1 intentando asignar un valor nulo en el atributo "+atributo+" del tag "+tag);

        NodeList elementos = document.getElementsByTagName(tag);
        int nodosLength=elementos.getLength();
        boolean encontrado=false;
        for (int i=0;i<nodosLength&&encontrado==false;i++) {
            Node item = elementos.item(i);
            Node attrName = item.getAttributes().getNamedItem(campo);
            if(attrName !=null) {
                if(attrName.getNodeValue().equals(valor)  ) {
                    Node nodoValor = item.getAttributes().getNamedItem(atributo);
                    if(nodoValor !=null) {
                        nodoValor.setNodeValue(nuevoValor);
                    }
                    ((Element)item).setAttribute("drdModificado","S");
                    encontrado=true;
                }
            }
        }
    }

    /**
     * Sets nombreAtributo to nuevoValor on every tag element that already carries it, and marks
     * each such element's parent, not the element, with drdModificado; elements without the
     * attribute are left alone.
     */
    public static void cambiarAtributo(String tag, String nombreAtributo, String nuevoValor, Document document ) throws Exception{
        if(nuevoValor==null)
            throw new Exception("Est\u00e1 intentando asignar un valor nulo en el atributo "+nombreAtributo+" del tag "+tag);

        NodeList elementos = document.getElementsByTagName(tag);
        int nodosLength=elementos.getLength();
        for (int i=0;i<nodosLength;i++) {
            Node item = elementos.item(i);
            Element padre = (Element)item.getParentNode();
            Node attrName = item.getAttributes().getNamedItem(nombreAtributo);
            if(attrName !=null) {
                attrName.setNodeValue(nuevoValor);
                padre.setAttribute("drdModificado","S");
            }
        }
    }

    /**
     * Replaces each tag element whose lowercase nombre attribute equals valor by nuevoNodo,
     * appended last under that element's parent. The same node is appended each time and
     * appendChild moves rather than copies, so with several matches nuevoNodo ends up only under
     * the last parent, while every parent it passed through keeps the drdModificado mark.
     */
    public static void cambiarNodo(String tag, String valor, Element nuevoNodo, Document documento) {

        NodeList nlist = documento.getElementsByTagName(tag);
        for(int i=0;i<nlist.getLength();i++) {
            Node n = nlist.item(i);
            Node nodeValue = n.getAttributes().getNamedItem("nombre");

            if(nodeValue!=null) {
                if(nodeValue.getNodeValue().equals(valor)) {
                    Element parent = (Element)n.getParentNode();
                    parent.removeChild(n);
                    parent.appendChild(nuevoNodo);
                    parent.setAttribute("drdModificado","S");
                }
            }
        }
    }

    /**
     * Works like the overload above without the nombre test: each tag element reached is removed
     * and nuevoNodo is appended to its parent, the single node moving on each append.
     */
    public static void cambiarNodo(String tag, Element nuevoNodo, Document documento) {

        NodeList nlist = documento.getElementsByTagName(tag);
        for(int i=0;i<nlist.getLength();i++) {
            Node n = nlist.item(i);
            Element parent = (Element)n.getParentNode();
            parent.removeChild(n);
            parent.appendChild(nuevoNodo);
            parent.setAttribute("drdModificado","S");
        }
    }

    /**
     * Loads the named paginated list without raising connector errors; see the overload with
     * lanzarExcepcion.
     */
    public static DruidaConector cargaPaginado(
        String nombre,
        org.w3c.dom.Document documento,
        String ambito,
        HttpServletRequest request
        ) throws Exception
    {
        return  cargaPaginado(nombre, documento, false,ambito,request );}

    /**
     * crea el rowset inicial y lanza el druidaConector de la paginacion
     *
     * @param		nombre nombre del paginado
     * @param		documento Objeto de Presentacion
     * @param		lanzarExcepcion si se lanza DruidaConectorException cuando el conector falla
     * @param		ambito ambito del conector
     * @param		request peticion
     *
     * @return 		DruidaConector.
     * @exception 		Exception .
     */
    public static DruidaConector cargaPaginado(
        String nombre,
        org.w3c.dom.Document documento,
        boolean lanzarExcepcion,
        String ambito,
        HttpServletRequest request
        ) throws Exception
    {
        DruidaConector conector = null;
        NodeList list = documento.getElementsByTagName("PAGINADO");
        String mensaje;

        // Each PAGINADO starts with fresh locals and an empty mensaje. Only the one whose nombre
        // attribute equals nombre is processed, so the lanzarExcepcion throw below can fire only
        // in that pass.
        if(list.getLength()>0) {
            for(int i=0; i<list.getLength();i++) {
                String separador="";
                String control="";
                String conectorAux="";
                String rowset="";
                String cargaInicial="";
                mensaje = "";
                int tamPagina=1;
                String cadOnload="";
                Node node = list.item(i);
                Node nombrePag=node.getAttributes().getNamedItem("nombre");
                if(nombrePag!=null) {
                    if(nombre.equals(nombrePag.getNodeValue())) {
                        //separador
                        Node sep=node.getAttributes().getNamedItem("separador");
                        if(sep!=null)
                            separador=sep.getNodeValue();

                        //control
                        Node con=node.getAttributes().getNamedItem("control");
                        if(con!=null)
                            control=con.getNodeValue();

                        //conector
                        Node conec=node.getAttributes().getNamedItem("conector");
                        if(conec!=null)
                            conectorAux=conec.getNodeValue();

                        //rowset
                        Node row=node.getAttributes().getNamedItem("rowset");
                        if(row!=null)
                            rowset=row.getNodeValue();

                        //cargainicial
                        Node cargai=node.getAttributes().getNamedItem("cargainicial");
                        // cargainicial is switched to N on the node, so a later pass over the same
                        // document does not reload the list; the value read before the switch
                        // decides this pass.
                        if(cargai!=null) {
                            cargaInicial=cargai.getNodeValue();
                            cargai.setNodeValue("N");
                            ((Element)node).setAttribute("drdModificado","S");
                        }

                        if(cargaInicial.equals("S")) {
                            //tenemos que hacer un browse para obtener los datos del rowset que hay que cargar
                            Element elemento = documento.createElement("ROWSET");
                            Node padre = node.getParentNode();
                            Vector CONTROL = new Vector();
                            try {
                                // convertirToken2 splits control on | (and on # for nested lists).
                                // A blank control yields null rather than an empty Vector, while a
                                // parse failure yields an empty Vector.
                                CONTROL=DOMManager.convertirToken2(control);
                            }
                            catch(Exception e) {
                                CONTROL=new Vector();
                            }

                            boolean listo = false;
                            Vector vCondicion = null;
                            String indice = "";

                            try
                            {
                                // The connector runs with the page document and the request. listo
                                // is true when the connector reports no more data, and indice goes
                                // unchanged into the cargaInicial call below.
                                conector = new DruidaConector(conectorAux, CONTROL,documento,vCondicion,request,ambito,false,false);
                                listo=!(conector.hayMas());
                                indice = conector.getIndice();
                            }
                            catch(Exception e) {
                                String t=e.toString();
                                // Only DruidaConectorException failures are absorbed (the test is on
                                // toString(), which starts with the class name). Their text after
                                // the first colon, with CR and LF
                                // turned into spaces, becomes the message. Line breaks there would
                                // split the single-quoted JavaScript string built below. Any other
                                // exception is rethrown.
                                if(t.indexOf("DruidaConectorException")!=-1) {
                                    listo=true;
                                    indice="";
                                    // With the default Throwable.toString, ": " separates class
                                    // name and message, so the kept text starts with a space.
                                    // Without a message there is no colon, indexOf returns -1 and
                                    // the whole class name is kept, so mensaje is not empty on
                                    // this path.
                                    mensaje = t.substring(t.indexOf(":")+1).replace('\r',' ').replace('\n',' ');
                                }else {
                                    throw e;
                                }
                            }
                            // Replacement happens only when the connector succeeded; on error the
                            // PAGINADO keeps its ROWSET and only the script call below carries the
                            // message.
                            if(mensaje.length()==0) {

                                org.w3c.dom.Element conectores = conector.getXML();
                                //Obtengo el rowset a cargar
                                NodeList rowsetNode = conectores.getElementsByTagName("ROWSET");
                                Node nodo;
                                int longNodo = rowsetNode.getLength();
                                // If the connector XML holds, anywhere, a ROWSET whose ID equals
                                // rowset, that ROWSET's parent becomes the container searched
                                // next; with several matches the last one's parent is used.
                                for(int j=0;j<longNodo;j++) {
                                    nodo = rowsetNode.item(j);
                                    // Si existe un rowset con el ID buscado, se toma su padre
                                    if(nodo.getAttributes() != null) {
                                        if(nodo.getAttributes().getNamedItem("ID") != null) {
                                            if(nodo.getAttributes().getNamedItem("ID").getNodeValue().equals(rowset)) {
                                                try {
                                                    conectores = (Element)nodo.getParentNode();
                                                } catch(Exception e) {
                                                    conectores = conector.getXML();
                                                }
                                                if( conectores == null )
                                                    conectores = conector.getXML();
                                            }
                                        }
                                    }
                                }

                                // Among the container's direct children, a ROWSET whose ID equals
                                // rowset selects that ROWSET and a ROW selects the whole
                                // container, the last such child deciding. If neither occurs,
                                // elemento stays the empty ROWSET created above.
                                int longConectores = conectores.getChildNodes().getLength();
                                for(int j=0;j<longConectores;j++) {
                                    nodo =conectores.getChildNodes().item(j);
                                    if(nodo.getNodeName().equals("ROWSET")) {
                                        if(nodo.getAttributes() != null) {
                                            Node nombreRowset = nodo.getAttributes().getNamedItem("ID");
                                            if(nombreRowset != null )
                                                if(nombreRowset.getNodeValue().equals(rowset))
                                                    elemento =(Element)nodo;
                                        }
                                    }else if(nodo.getNodeName().equals("ROW")) {
                                        elemento = conectores;
                                    }
                                }

                                // Se sustituyen los rowset del paginado por el obtenido del conector
                                int longPadre = padre.getChildNodes().getLength();
                                // Each ROWSET child of the PAGINADO's parent is removed and
                                // elemento is appended at the end; elemento is moved, not copied.
                                for(int j=0;j<longPadre;j++) {
                                    nodo =padre.getChildNodes().item(j);
                                    if(nodo!=null)
                                        if(nodo.getNodeName().equals("ROWSET")) {
                                            padre.removeChild(nodo);
                                            padre.appendChild(elemento);
                                            ((Element)padre).setAttribute("drdModificado","S");
                                        }
                                }
                            }

                            // Every PAGINA gets the call appended after its existing onload. With
                            // onload "init()", nombre pag1, no error, listo false and indice 10,
                            // the result is "init();pag1.cargaInicial('',false,'10');". The
                            // message is escaped with escaparJs; indice is inserted as it is.
                            NodeList pagina = documento.getElementsByTagName("PAGINA");
                            if(pagina.getLength()>0) {
                                for(int j=0; j<pagina.getLength();j++) {
                                    Node p = pagina.item(j);

                                    cadOnload=nombre+".cargaInicial('"+escaparJs(mensaje)+"',"+listo+",'"+indice+"');";

                                    Node nodoOnload = p.getAttributes().getNamedItem("onload");
                                    Element e = (Element)pagina.item(j);
                                    if(nodoOnload!=null) {
                                        cadOnload = nodoOnload.getNodeValue()+";"+cadOnload;
                                        e.removeAttribute("onload");
                                    }

                                    e.setAttribute("onload",cadOnload);
                                    e.setAttribute("drdModificado","S");
                                }
                            }
                        }
                    }
                }
                // With lanzarExcepcion, a connector error is thrown only after the PAGINA onload
                // has been updated, so the document already carries the error call when the caller
                // receives the DruidaConectorException.
                if(lanzarExcepcion && mensaje != null && mensaje.length()>0) {
                    throw new  DruidaConectorException(mensaje);
                }
            }

            // Returns the connector of the processed PAGINADO, or null when no PAGINADO named
            // nombre had cargainicial S or when its connector could not be built.
            return conector;

        } else {
            return conector;
        }
    }

    /**
     * Same as cargaPaginado, but a connector error is thrown as DruidaConectorException after the
     * page has been updated.
     */
    public static DruidaConector cargaPaginadoExcepcion(
        String nombre,
        org.w3c.dom.Document documento,
        String ambito,
        HttpServletRequest request
        ) throws Exception
    {
        return cargaPaginado(nombre, documento, true,ambito,request);
    }

    /**
     * Marca como chequeada la ROW con el ID indicado dentro del COMBO
     *
     * @param		tag Nombre Tag, debe ser COMBO
     * @param		campo Nombre del atributo del COMBO
     * @param		valor Valor del atributo del COMBO
     * @param		documento donde se marcará
     * @param		rowid ID de la ROW a marcar
     */
    public static void checkeaCombo(    String tag,
                                        String campo,
                                        String valor,
                                        org.w3c.dom.Document documento,
                                        String rowid
                                        ) throws Exception {

        Node nodo,nodoCombo,siguienteElemento;
        if(!tag.equals("COMBO"))
            throw new Exception("DOM-0017: El TAG requerido para esta operaci\u00f3n debe ser COMBO");
        // As in the COMBO asignar, every COMBO visited before the match must have attribute campo,
        // otherwise DOM-0019 is thrown.
        NodeList nodes = documento.getElementsByTagName(tag);
        for (int i=0;i<nodes.getLength();i++) {
            nodo = nodes.item(i);
            if(nodo.getAttributes() ==null )
                throw new Exception("DOM-0018: El TAG COMBO no tiene definido ning\u00fan atributo");
            else {
                Node atributoNodo = nodo.getAttributes().getNamedItem(campo);
                if(atributoNodo==null)
                    throw new Exception("DOM-0019: El TAG COMBO no tiene definido el atributo NOMBRE");
                else {
                    if(atributoNodo.getNodeValue().equals(valor)) {
                        for(int j=0;j<nodo.getChildNodes().getLength();j++) {
                            nodoCombo = nodo.getChildNodes().item(j);
                            if(nodoCombo.getNodeName().equals("ROWSET")){
                                NodeList listaRowset = nodoCombo.getChildNodes();
                                for(int k=0;k<listaRowset.getLength();k++) {
                                    siguienteElemento = listaRowset.item(k);
                                    // Rows are matched by their ID attribute alone. The first ROW
                                    // whose ID equals rowid inside a ROWSET child of a matching
                                    // COMBO is marked and the search ends; check attributes on
                                    // other rows are not touched.
                                    if ( siguienteElemento.getNodeName().equals("ROW")){
                                        if ( siguienteElemento.getAttributes() != null ){
                                            if ( siguienteElemento.getAttributes().getNamedItem("ID") != null ){
                                                if ( siguienteElemento.getAttributes().getNamedItem("ID").getNodeValue().equals(rowid)){
                                                    //Tenemos la row por la cual nos han preguntado
                                                    Element row = (Element)nodoCombo.getChildNodes().item(k);
                                                    if (row.getAttributes() != null && row.getAttributes().getNamedItem("check") != null) {
                                                        row.removeAttribute("check");
                                                    }
                                                    row.setAttribute("check","S");
                                                    ((Element)nodo).setAttribute("drdModificado","S");
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new Exception("DOM-0004: No se ha encontrado ninguna etiqueta CAMPO con el atributo VALOR=\""+rowid+"\". Compruebe si no ha definido alg\u00fan atributo en el Objeto de Presentaci\u00f3n.");
    }

    public static void colgar(String tag, String campo, String valor, Element hijo, Document documento) throws Exception {
        /*============================================================
        Descripción:	El elemento hijo se coloca en un padre de etiqueta tag, cuyo
        		atributo campo toma valor como valor. Salta una excepción si
        		no existe ninguna tag cuyo campo valga valor.
        ==============================================================*/
        NodeList listaPadre = documento.getElementsByTagName(tag);
        int long1 = listaPadre.getLength();
        if(long1 < 0)
            throw new Exception("DOM-0001: No se ha encontrado ninguna etiqueta "+tag+".");

        // Only the first tag element whose campo equals valor receives the copy.
        for (int i=0; i < listaPadre.getLength(); i++){
            Node elemPadre = listaPadre.item(i);
            Node nodoValor = elemPadre.getAttributes().getNamedItem(campo);
            if(nodoValor !=null) {
                if(nodoValor.getNodeValue().equals(valor)) {
                    // A deep copy imported into documento is attached, so hijo may come from
                    // another document and stays where it was; the copy goes after the parent's
                    // existing children.
                    elemPadre.appendChild((Element)documento.importNode(hijo,true));
                    ((Element)elemPadre).setAttribute("drdModificado","S");
                    return;
                }
            }
        }
        throw new Exception("DOM-0002: No se ha encontrado ninguna etiqueta "+tag+" que sea hija de otra etiqueta con el atributo "+campo+"=\""+valor+"\"");
    }

    public static Vector convertirToken2(String cadena) throws Exception    {
        //Toma una cadena [elemento|elemento|elemento] y devuelve un vector de elementos en el que cada elemento separado
        //por el pipeline (|) está almacenado en una posición del vector
        Vector control = new Vector();
        // A null or blank string gives null rather than an empty Vector, and cargaPaginado passes
        // that null on as the control list.
        if (cadena==null) {
            control = null;
        }
        else {
            if (cadena.trim().length()==0)  {
                control=null;
            }
            else{
                DruidaTokenizer tokens = new DruidaTokenizer(cadena,"|");// Comenzamos a construir el vector de entradas
                int nums = tokens.countTokens();
                for (int s=0;s<nums;s++) {
                    String ent = tokens.nextToken();

                    // A token containing # becomes a nested Vector of its #-separated parts; if
                    // the tokenizer yields a and b#c for "a|b#c", the result is [a, [b, c]].
                    if (ent.indexOf('#') != -1)  {
                        DruidaTokenizer lista = new DruidaTokenizer(ent,"#");
                        int i = lista.countTokens();
                        Vector l = new Vector();
                        for (int n=0;n<i;n++) {
                            l.addElement(lista.nextToken());
                        }
                        control.addElement(l);
                    }
                    else  {
                        control.addElement(ent);
                    }
                    ent=null;
                }
            }
        }
        return control;
    }

    /**
     * Creates an element owned by doc but not attached anywhere; the caller has to append it.
     */
    public static org.w3c.dom.Element crearNodo(String valor, org.w3c.dom.Document doc) {

        return  doc.createElement(valor);
    }

    /**
     * Removes attribute campo from every tag element where it equals valor. Unlike most modifiers
     * here, it sets no drdModificado mark.
     */
    public static void eliminarAtributo(String tag, String campo, String valor, Document documento ){

        NodeList elementos = documento.getElementsByTagName(tag);
        int nodosLength=elementos.getLength();
        for (int i=0;i<nodosLength;i++) {
            Node item = elementos.item(i);
            Element padre = (Element)item.getParentNode();
            Node attrName = item.getAttributes().getNamedItem(campo);
            if(attrName !=null)
                if(attrName.getNodeValue().equals(valor))
                    ((Element)item).removeAttribute(campo);
        }
    }

    /**
     * Removes attribute campo from every tag element that has it, whatever its value, again
     * without a drdModificado mark.
     */
    public static void eliminarAtributo(String tag,String campo,  Document documento ){

        NodeList elementos = documento.getElementsByTagName(tag);
        int nodosLength=elementos.getLength();
        for (int i=0;i<nodosLength;i++) {
            Node item = elementos.item(i);
            Element padre = (Element)item.getParentNode();
            Node attrName = item.getAttributes().getNamedItem(campo);
            if(attrName !=null)
                ((Element)item).removeAttribute(campo);
        }
    }

    /**
     * Detaches every tag element whose atributo equals valor, with no drdModificado mark on the
     * parents.
     */
    public static void eliminarNodo(String tag, String atributo, String valor, Document documento) throws Exception {

        NodeList nlist = documento.getElementsByTagName(tag);
        if(nlist!=null) {
            // Removals shrink the live list, so the index steps back after each removal and the
            // next node is still examined.
            for(int i=0;i<nlist.getLength();i++) {
                Node n = nlist.item(i);
                if(n!=null) {
                    Element parent = (Element)n.getParentNode();
                    Node nodeValue = n.getAttributes().getNamedItem(atributo);

                    if(nodeValue!=null) {
                        if(nodeValue.getNodeValue().equals(valor)) {
                            parent.removeChild(n);
                            i--;
                        }
                    }
                }
            }
        }else{
            throw new Exception("No se encuentra el tag "+tag+" con atributo "+atributo + " y valor "+valor);
        }
    }

    /**
     * Detaches every tag element that carries atributo, whatever its value, without marking the
     * parents.
     */
    public static void eliminarNodo(String tag, String atributo, Document documento) throws Exception {

        NodeList nlist = documento.getElementsByTagName(tag);

        if(nlist!=null) {
            for(int i=0;i<nlist.getLength();i++) {
                Node n = nlist.item(i);
                Element parent = (Element)n.getParentNode();
                Node nodeValue = n.getAttributes().getNamedItem(atributo);
                if(nodeValue!=null) {
                    parent.removeChild(n);
                    // The removal shrank the live list, so i steps back to examine the element
                    // that moved into this slot.
                    i--;
                }
            }
        }else{
            throw new Exception("No se encuentra el tag "+tag+" con atributo "+atributo );
        }
    }

    /**
     * Detaches every tag element in documento; removing an outer one also takes nested ones out of
     * the list.
     */
    public static void eliminarNodo(String tag, Document documento) {

        NodeList nlist = documento.getElementsByTagName(tag);
        // Removing items shifts the live list down by one, so i steps back after each removal.
        for(int i=0;i<nlist.getLength();i++) {
            Node n = nlist.item(i);
            Element parent = (Element)n.getParentNode();
            parent.removeChild(n);
            // Trace with three elements: at i 0, item 0 is removed and i drops to -1; the loop
            // increment brings it back to 0, so item(0) is removed on each pass until getLength is
            // 0.
            i--;
        }
    }

    public static boolean existe(String tag, String atributo, String valor, Element conector) throws Exception {
        /*============================================================
        Descripción:	Devuelve true si en el conector existe un elemento tag con atributo = valor.
        		Sino existe devuelve false.
        ==============================================================*/

        boolean encontrado=false;

        try {
            // The check runs on a deep copy placed in a new document from the context parser, so
            // conector is never changed. Because a Document's getElementsByTagName includes its
            // root, conector itself can be the match.
            Document documento = Contexto.getParser().crearDocumento();
            Element conectorHijo = (Element)documento.importNode(conector,true);
            documento.appendChild(conectorHijo);
            NodeList lista = documento.getElementsByTagName(tag);
            // The loop does not stop at the first hit; any exception from the copy or the search
            // is rethrown as DOM-0005 with its text.
            for (int i=0; i<lista.getLength();i++){
                Node atributoCampo = lista.item(i).getAttributes().getNamedItem(atributo);
                if(atributoCampo!=null) {
                    String valorCampo = atributoCampo.getNodeValue();
                    if(valorCampo.equals(valor))
                        encontrado=true;
                }
            }
        } catch(Exception e) {
            throw new Exception("DOM-0005: Excepci\u00f3n en existe: "+e.toString());
        }
        return encontrado;
    }

    /**
     * Collects, in document order, the value of every CAMPO whose NOMBRE equals valor: its VALOR
     * attribute, else its last text child, else the empty string. It reads a deep copy in a new
     * document, so hijo is untouched and hijo itself counts if it is such a CAMPO. For example,
     * <CAMPO NOMBRE="imp" VALOR="10"/> and <CAMPO NOMBRE="imp">20</CAMPO> give [10, 20].
     */
    public static java.util.Vector getVector(String valor, Element hijo) throws Exception {

        if(hijo==null)
            throw new Exception("DOM-0020: No se puede procesar un conector nulo");

        java.util.Vector valMatriz = new java.util.Vector();
        Document doc = Contexto.getParser().crearDocumento();
        doc.appendChild((Element)doc.importNode(hijo,true));

        NodeList lista = doc.getElementsByTagName("CAMPO");
        int len = lista.getLength();
        for(int i=0;i<len;i++) {
            String valor2;
            Node campo = lista.item(i);
            Node nodo = campo.getAttributes().getNamedItem("NOMBRE");
            if(nodo.getNodeValue().equals(valor)) {
                valor2="";
                Node arrtName = campo.getAttributes().getNamedItem("VALOR");
                if(arrtName!=null) {
                    valor2 = arrtName.getNodeValue();
                }
                else {
                    if(campo.getChildNodes()!=null) {
                        // Every text child overwrites valor2, so for content a<B/>b the result is
                        // b.
                        for(int j=0;j<campo.getChildNodes().getLength();j++) {
                            Node item=campo.getChildNodes().item(j);
                            if(item.getNodeType()==Node.TEXT_NODE)
                                valor2=item.getNodeValue();
                        }
                    }
                }
                valMatriz.addElement(valor2);
            }
        }
        return valMatriz;
    }

    /**
     * Builds one Vector per element. Each CAMPO child adds a String: its VALOR attribute, else its
     * first child's value, else the empty string. Each ROW or ROWSET child adds a nested Vector
     * built the same way, and any other child is skipped together with everything below it. A null
     * element gives an empty Vector.
     */
    private static java.util.Vector getVectorElemento(Element e, int numNiveles) throws Exception {
        java.util.Vector v = new java.util.Vector();

        NodeList l = (e==null?null:e.getChildNodes());
        int len = (l==null?0:l.getLength());
        for(int i=0; i<len;i++) {
            Node n = l.item(i);
            if(n.getNodeType()!=Node.ELEMENT_NODE) {
                continue;
            } else if (n.getNodeName().equals("CAMPO")) {
                StringBuffer cad = new StringBuffer();
                Node nombreCampo = n.getAttributes().getNamedItem("NOMBRE");
                Node attr = n.getAttributes().getNamedItem("VALOR");
                if(attr!=null) {
                    // El campo tiene como valor un atributo
                    cad = new StringBuffer(attr.getNodeValue());
                } else {
                    if(n.hasChildNodes()) {
                        // El valor del campo es el primer nodo hijo
                        cad.append(n.getFirstChild().getNodeValue());
                    }
                }
                // Fin CAMPO
                v.add(cad.toString());
            } else if (n.getNodeName().equals("ROWSET") ||
                      n.getNodeName().equals("ROW") ) {
                // Nueva fila
                int usoNiveles = numNiveles;
                // Only ROWSET levels are counted. From a start of 0, the path ROW then ROWSET
                // leaves the inner ROWSET at depth 1, and the call fails when a ROWSET would reach
                // depth 5, that is, a fifth nested ROWSET below the start.
                if(n.getNodeName().equals("ROWSET")) {
                    usoNiveles++;
                }
                if (usoNiveles >= 5) {
                    throw new Exception("El m\u00e9todo valorRowset no puede generar un Vector de m\u00e1s de cinco niveles de profundidad");
                }
                v.add(getVectorElemento((Element)n,usoNiveles));
            }
        }
        return v;
    }

    public static java.util.Vector getVectorRowset(String valor, Element hijo) throws Exception {

        /*============================================================
        Descripción:	Tenemos un ROWSET con muchas ROW y queremos obtener un vector de ROW(campo),
        		es decir, un vector donde en cada posición estén todos los valores de los campos.
        		Ejemplo: 	NO_Contrato 		numPoliza 		importe
        		            00050009 			000400001 			4500
        		            00000002 			000100000 			9000
        		            00000003 			500000121 			3000
        		Debe crearse lo siguiente:
        		vector{ vector-0 { 00050009	, 000400001 , 4500 }
        			   vector-1 { 00000002	, 000100000 , 9000 }
        			   vector-2 { 00000003	, 500000121 , 3000 }
        		}
        ==============================================================*/

        if(hijo==null) {
            throw new Exception("DOM-0020: No se puede procesar un conector nulo");
        }
        java.util.Vector nodoSalida = new java.util.Vector();

        Node rowset = null;
        // An empty valor selects the first ROWSET under hijo, or hijo itself when it is a ROWSET
        // with none inside; hijo is read in place.
        if(valor != null && valor.length() == 0) {
            //cojo el rowset de arriba
            NodeList list = hijo.getElementsByTagName("ROWSET");
            if(list != null && list.getLength() > 0 )
                rowset = list.item(0);
            else
                if(hijo != null && hijo.getNodeName() != null && hijo.getNodeName().equals("ROWSET"))
                    rowset = hijo;
        } else {
            // Otherwise a deep copy is searched in a new document, so hijo itself can be the
            // ROWSET found. The first ROWSET in document order that has ID equal to valor, or has
            // no ID attribute, is used, so an ID-less ROWSET before the named one wins; a null
            // valor can only match an ID-less ROWSET.
            Element e = (Element)Contexto.getParser().crearDocumento().importNode(hijo,true);
            if(e==null)
                throw new Exception("Error en valorRowset: No se ha encontrado el tag ROWSET cuyo atributo ID sea "+valor);
            Document doc = e.getOwnerDocument();
            doc.appendChild(e);
            NodeList list = doc.getElementsByTagName("ROWSET");
            if(list != null) {
                int len = list.getLength();
                boolean encontrado = false;
                for(int i=0;i<len;i++) {
                    Element rsNode = (Element)list.item(i);
                    if(encontrado == false && ( rsNode.getAttribute("ID") != null && rsNode.getAttribute("ID").equals(valor)) ) {
                        rowset = (Node)rsNode;
                        encontrado= true;
                    }else if (encontrado == false && !rsNode.hasAttribute("ID")) {
                        rowset = (Node)rsNode;
                        encontrado=true;
                    }
                }
            }
        }

        // If no ROWSET was chosen, rowset is null and the result is an empty Vector.
        return getVectorElemento((Element)rowset,0);
    }

    /**
     * Sets campo to valor on elemento itself and marks that same element with drdModificado.
     */
    public static void insertarAtributo(Element elemento, String campo, String valor, Document documento) {

        elemento.setAttribute(campo, valor);
        elemento.setAttribute("drdModificado","S");
    }

    /**
     * Appends nuevoNodo to the parent of each tag element. The same node is moved on each append,
     * so it ends up under the parent of the last tag element reached, though every parent visited
     * is marked.
     */
    public static void insertarNodo(String tag, Element nuevoNodo, Document documento) {

        NodeList nlist = documento.getElementsByTagName(tag);
        for(int i=0;i<nlist.getLength();i++) {
            Node n = nlist.item(i);
            Element parent = (Element)n.getParentNode();
            parent.appendChild(nuevoNodo);
            parent.setAttribute("drdModificado","S");
        }
    }

    /**
     * Reads a CAMPO's value: its VALOR attribute, else its first child's value, with a single
     * space standing in when the attribute is empty or there is no child. With comillas, the value
     * is escaped for a single-quoted string.
     */
    private static String obtenCampo(Element e, boolean comillas) throws Exception {
        StringBuffer cad= new StringBuffer();
        Node nombreCampo = e.getAttributes().getNamedItem("NOMBRE");
        Node attr = e.getAttributes().getNamedItem("VALOR");
        if(attr!=null){
            // El campo tiene como valor un atributo
            cad = new StringBuffer(attr.getNodeValue());
            if (cad.length()==0)
                cad = new StringBuffer(" ");
        } else {
            if(e.hasChildNodes()) {
                // El valor del campo es el primer nodo hijo
                cad.append(e.getFirstChild().getNodeValue());
            }else
                cad = new StringBuffer(" ");
        }

        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before each quote would be doubled too. Example: O'B\x becomes O\'B\\x.
        if (comillas) {
            // Se duplican las barras invertidas y se escapan las comillas simples
            cad = DruidaUtils.drd30_Reemplazar_Buffer(cad,"\\","#\u00b71234#");
            cad = DruidaUtils.drd30_Reemplazar_Buffer(cad,"#\u00b71234#","\\\\");
            cad = DruidaUtils.drd30_Reemplazar_Buffer(cad,"'","#\u00b71234#");
            cad = DruidaUtils.drd30_Reemplazar_Buffer(cad,"#\u00b71234#","\\'");
        }

        // An empty value, which here can only come from an empty first child, becomes the marker
        // that buscar deletes after assembly.
        if(cad.length()==0){
            cad= new StringBuffer("#BORRA_VACIO#");
        }

        return cad.toString();
    }

    /**
     * Works like obtenCampo, except that a CAMPO with neither VALOR nor children gives the empty
     * marker instead of a space, and with comillas only single quotes are escaped: O'B\x becomes
     * O\'B\x.
     */
    private static String obtenCampoParaFichero(Element e, boolean comillas) throws Exception {
        StringBuffer cad= new StringBuffer();
        Node nombreCampo = e.getAttributes().getNamedItem("NOMBRE");
        Node attr = e.getAttributes().getNamedItem("VALOR");

        if(attr!=null){
            // El campo tiene como valor un atributo
            cad = new StringBuffer(attr.getNodeValue());
            if (cad.length()==0)
                cad = new StringBuffer(" ");
        } else {
            if(e.hasChildNodes()) {
                // El valor del campo es el primer nodo hijo
                cad.append(e.getFirstChild().getNodeValue());
            }
        }

        if (comillas) {
            cad = DruidaUtils.drd30_Reemplazar_Buffer(cad,"'","#SIGUE#");
            cad = DruidaUtils.drd30_Reemplazar_Buffer(cad,"#SIGUE#","\\'");
        }

        if(cad.length()==0){
            cad= new StringBuffer("#BORRA_VACIO#");
        }

        return cad.toString();
    }

    /**
     * Doubles backslashes first and then escapes single quotes, so a\'b turns into a\\\'b; a null
     * argument throws NullPointerException.
     */
    public static String escaparJs(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns false unless the DruidaCampo names a condition class. Otherwise that class is
     * instantiated by name, given tabla and request, and its setCondicion result is returned. A
     * ClassNotFoundException becomes an exception naming the missing class; other exceptions pass
     * through unchanged.
     */
    public static boolean obtenCondicion(DruidaCampo vectorRow, HashMap tabla, HttpServletRequest request) throws Exception{

        boolean ret=false;
        try {
            if ((vectorRow.getClaseCondicion() != null) && (vectorRow.getClaseCondicion().length() >0)) {
                // se instancia la clase
                DruidaCondicion claseCondicion = null;

                String nombreClase = vectorRow.getClaseCondicion();

                claseCondicion	=	(DruidaCondicion)DruidaConstructor.getObjetoNegocio (nombreClase );

                claseCondicion.setTabla(tabla);
                claseCondicion.setRequest(request);
                ret=claseCondicion.setCondicion();
            }
        }
        catch (ClassNotFoundException e) {
            throw new  Exception("Falta la clase de condicion " + vectorRow.getClaseCondicion());
        }
        catch (Exception e) {
            throw e;
        }

        return ret;
    }

    /**
     * Renders a subtree by appending to cad and returning the whole accumulated text. ROWSET and
     * ROW write prefijo, then their element children in order, then sufijo; CAMPO writes its
     * value, quoted when comillas is set. Any other element adds nothing, and its children are not
     * visited.
     */
    private static String obtenDato(Element n, String cad, boolean comillas,String prefijo,String sufijo,String separador ) throws Exception {
        StringBuffer r = new StringBuffer(cad);
        int numHijos;
        String sep="";//separador

        // A separator is written only when some text comes before and that text does not end with
        // prefijo, so the first item of a group gets none. With an empty prefijo no separator is
        // ever written, because every string ends with the empty string.
        if ((!cad.equals("") && !cad.endsWith(prefijo)) ) {
            sep=separador;
        }

        if (n.getNodeName().equals("ROWSET") || n.getNodeName().equals("ROW")) {
            r.append(sep).append(prefijo);

            NodeList hijos = n.getChildNodes();
            numHijos =0;
            if(hijos!=null)
                numHijos=hijos.getLength();
            for (int i = 0; i < numHijos; i++) {
                Node nodo = (Node) hijos.item(i);
                if (nodo.getNodeType() == Node.ELEMENT_NODE ){
                    // Trace with the defaults for ROWSET{ROW{a,b},ROW{c}}: the text grows as [,
                    // [[, [[a, [[a,b, [[a,b], [[a,b],[, [[a,b],[c, [[a,b],[c] and finally
                    // [[a,b],[c]].
                    r=new StringBuffer(obtenDato((Element) nodo, r.toString(),comillas,prefijo,sufijo,separador));
                }
            }
            //row acabada. Añado sufijo
            r.append(sufijo);

        }
        else if (n.getNodeName().equals("CAMPO")) {
            // Fin de campo. devuelvo su valor. Puedo llegar aqui porque circule por todo el arbol en busqueda de ROWs
            r.append(sep).append(comillas ? "'" : "").append(obtenCampo(n,comillas)).append(comillas ? "'" : "");
        }
        return r.toString();
    }

    /**
     * Does the same walk as obtenDato, but a CAMPO gets the separator whenever any text comes
     * before it, even right after prefijo or a row break, which is why buscarParaFichero strips a
     * separator that follows CR LF.
     */
    private static String obtenDatoParaFichero(Element n, String cad, boolean comillas,String prefijo,String sufijo,String separador ) throws Exception {

        StringBuffer r = new StringBuffer(cad);
        int numHijos;
        String sep="";//separador

        if ((!cad.equals("") && !cad.endsWith(prefijo)) ) {
            sep=separador;
        }

        if (n.getNodeName().equals("ROWSET") || n.getNodeName().equals("ROW")) {
            r.append(sep).append(prefijo);

            NodeList hijos = n.getChildNodes();
            numHijos =0;
            if(hijos!=null)
                numHijos=hijos.getLength();
            for (int i = 0; i < numHijos; i++) {
                Node nodo = (Node) hijos.item(i);
                if (nodo.getNodeType() == Node.ELEMENT_NODE ){
                    r=new StringBuffer(obtenDatoParaFichero((Element) nodo, r.toString(),comillas,prefijo,sufijo,separador));
                }
            }
            //row acabada. Añado sufijo
            r.append(sufijo);

        }
        else if (n.getNodeName().equals("CAMPO")) {
            // Fin de campo. devuelvo su valor. Puedo llegar aqui porque circule por todo el arbol en busqueda de ROWs
            r.append(cad.length()!=0?separador: "").append(comillas ? "'" : "").append(obtenCampoParaFichero(n,comillas)).append(comillas ? "'" : "");
        }
        return r.toString();
    }

    /**
     * Instantiates the filter class named clase, hands it al and request, and returns the SQL it
     * builds from datos. A ClassNotFoundException is reported as a missing JDBC filter class; any
     * other exception is rethrown unchanged.
     */
    public static String obtenFiltro(String clase, java.util.Vector datos, HttpServletRequest request, String al) throws Exception{
        String sqlFiltro="";
        try {
            DruidaFiltro claseFiltro = null;

            claseFiltro	=	(DruidaFiltro)DruidaConstructor.getObjetoNegocio (clase );
            //Le paso el AL a la clase background donde pueda obtenerlo cuando necesite
            claseFiltro.setAl(al);
            claseFiltro.setRequest(request);
            // se rellena la SQL
            sqlFiltro = claseFiltro.getSQL(datos);

        }
        catch (ClassNotFoundException e) {
            throw new  Exception("Falta la clase de filtro JDBC " + clase);
        }
        catch (Exception e) {
            throw e;
        }
        return sqlFiltro;
    }

    /**
     * Formats cad through the class named by the DruidaCampo's formato, or returns cad untouched
     * when no format is set.
     */
    public static String obtenFormato(DruidaCampo datos, String cad) throws Exception{

        String formato="";
        try {

            String valor=cad;

            if ((datos.getFormato() != null) && (datos.getFormato().length()>0)) {

                DruidaFormato formateador = null;
                // se instancia la clase

                formato = datos.getFormato();
                formateador =(DruidaFormato)DruidaConstructor.getObjetoNegocio (formato);
                valor=formateador.formatea(valor);

            }
            else {
                valor=cad;
            }
            return valor;

        }
        catch (ClassNotFoundException e) {
            throw new  Exception("Falta la clase de formateo " + datos.getFormato());
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Same as above, with the format class name given directly; a null or empty formato leaves cad
     * as it is.
     */
    public static String obtenFormato(String formato, String cad) throws Exception{

        try {

            String valor=cad;

            if ((formato != null) && (formato.length()>0)) {

                DruidaFormato formateador = null;

                formateador =(DruidaFormato)DruidaConstructor.getObjetoNegocio (formato);
                valor=formateador.formatea(valor);
            }
            else {
                valor=cad;
            }
            return valor;

        }
        catch (ClassNotFoundException e) {
            throw new  Exception("Falta la clase de formateo " + formato);
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns the path held by a CAMPO with TIPO FICHEROSTREAM, taken from its VALOR attribute or
     * else from its last text child, and null when there is none.
     */
    public static java.lang.String obtenerRutaFiche(org.w3c.dom.Document documento) throws Exception {

        String ruta = null;
        NodeList listCampo = documento.getElementsByTagName("CAMPO");
        int longCampo = listCampo.getLength();
        boolean fin=false;
        for (int j=0;j<longCampo && !fin;j++) {
            Node siguiente = listCampo.item(j);
            if(siguiente.getAttributes()!=null) {
                Node atributoStream = siguiente.getAttributes().getNamedItem("TIPO");
                if(atributoStream!=null) {
                    if(atributoStream.getNodeValue().equals("FICHEROSTREAM")) {
                        Node atributoValor = siguiente.getAttributes().getNamedItem("VALOR");
                        if(atributoValor!=null && atributoValor.getNodeValue()!=null) {
                            ruta = atributoValor.getNodeValue();
                        } else {
                            if(siguiente.getChildNodes()!=null) {
                                for(int k=0;k<siguiente.getChildNodes().getLength();k++) {
                                    Node item=siguiente.getChildNodes().item(k);
                                    if(item.getNodeType()==Node.TEXT_NODE) {
                                        ruta = item.getNodeValue();
                                        // Only a value read from text stops the scan; a path taken
                                        // from VALOR can still be replaced by a later
                                        // FICHEROSTREAM CAMPO, so with two such CAMPO holding
                                        // VALOR the second wins.
                                        fin=true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return ruta;
    }

    /**
     * Appends cadOnload to the onload of the first PAGINA only, after a ";" when an onload already
     * exists, and flags that PAGINA with drdRunner and drdModificado. Example: onload "init()" and
     * cadOnload "run()" give "init();run()". A document without PAGINA comes back unchanged.
     */
    public static Document transformarDruidaRunner(
        org.w3c.dom.Document 	documento,
        String 			cadOnload )
    throws Exception {

        NodeList list = documento.getElementsByTagName("PAGINA");
        if(list.getLength()>0) {

            String cadena="";
            String cadOnloadAux = "";

            Node nodoOnload = list.item(0).getAttributes().getNamedItem("onload");
            Element e = (Element)list.item(0);
            if(nodoOnload!=null) {
                cadOnloadAux = nodoOnload.getNodeValue()+";"+cadOnload;
                e.removeAttribute("onload");
            } else {
                cadOnloadAux = cadOnload;
            }

            e.setAttribute("onload",cadOnloadAux);
            e.setAttribute("drdRunner","S");
            e.setAttribute("drdModificado","S");
        }

        return documento;
    }

    public static Document transformarPaginados(
        org.w3c.dom.Document 	documento,
        String 			ambito,
        HttpServletRequest   	    	request)
    throws Exception{
        /*============================================================
        Descripción:	Para cada paginado del objeto de presentación con carga inicial
        		sustituye su ROWSET por el resultado de su DruidaConector y añade
        		la llamada cargaInicial al onload de la PAGINA.
        ==============================================================*/

        NodeList list = documento.getElementsByTagName("PAGINADO");
        String mensaje;
        if(list.getLength()>0) {
            // Unlike cargaPaginado, this handles every PAGINADO with cargainicial S, whatever its
            // nombre, never throws on connector errors, and returns the document rather than the
            // connector.
            for(int i=0; i<list.getLength();i++) {
                // [i] bucle que recorre todos los paginados
                String nombrePaginado="";
                String separador="";
                String control="";
                String conector="";
                String rowset="";
                String cargaInicial="";
                mensaje = "";
                int tamPagina=1;
                String cadOnload="";
                Node node = list.item(i);

                // Rescata el atributo nombre
                Node nombre=node.getAttributes().getNamedItem("nombre");
                if(nombre!=null){
                    nombrePaginado=nombre.getNodeValue();
                }
                // Rescata el atributo separador
                Node sep=node.getAttributes().getNamedItem("separador");
                if(sep!=null){
                    separador=sep.getNodeValue();
                }

                // Rescata el atributo control
                Node con=node.getAttributes().getNamedItem("control");
                if(con!=null){
                    control=con.getNodeValue();
                }

                Node conec=node.getAttributes().getNamedItem("conector");
                if(conec!=null){
                    conector=conec.getNodeValue();
                }

                Node row=node.getAttributes().getNamedItem("rowset");
                if(row!=null){
                    rowset=row.getNodeValue();
                }

                Node cargai=node.getAttributes().getNamedItem("cargainicial");
                if(cargai!=null){
                    // cargaInicial para detectar la primera vez que se accede al objeto pres
                    cargaInicial=cargai.getNodeValue();
                    // The flag is overwritten with N in the document, so transforming the same
                    // document again does not reload the list.
                    cargai.setNodeValue("N");
                    ((Element)node).setAttribute("drdModificado","S");
                }

                // With development tracing on, each PAGINADO attribute read above is logged as its
                // own DES mark.
                if ( Contexto.getTrazasEnCalienteDesa() ) {
                    Marca marca = new Marca(new Date(),"",null,"","SR","DOMManager","I","-","S","nombre: "+nombrePaginado);
                    marca.setTipoTraza("DES");
                    Marcador.addMarca(marca);
                    Marca marca2 = new Marca(new Date(),"",null,"","SR","DOMManager","I","-","S","separador: "+separador);
                    marca2.setTipoTraza("DES");
                    Marcador.addMarca(marca2);
                    Marca marca3 = new Marca(new Date(),"",null,"","SR","DOMManager","I","-","S","control: "+control);
                    marca3.setTipoTraza("DES");
                    Marcador.addMarca(marca3);
                    Marca marca4 = new Marca(new Date(),"",null,"","SR","DOMManager","I","-","S","conector: "+conector);
                    marca4.setTipoTraza("DES");
                    Marcador.addMarca(marca4);
                    Marca marca5 = new Marca(new Date(),"",null,"","SR","DOMManager","I","-","S","rowset: "+rowset);
                    marca5.setTipoTraza("DES");
                    Marcador.addMarca(marca5);
                    Marca marca6 = new Marca(new Date(),"",null,"","SR","DOMManager","I","-","S","cargainicial: "+cargaInicial);
                    marca6.setTipoTraza("DES");
                    Marcador.addMarca(marca6);
                }
                if(cargaInicial.equals("S")) {
                    // Si es la primera vez que se accede al objeto pres
                    Node padre = node.getParentNode();
                    Element elemento = documento.createElement("ROWSET");
                    String Ley=conector;
                    Vector datos=new Vector();
                    Vector CONTROL = new Vector();
                    try {
                        CONTROL=DOMManager.convertirToken2(control);
                    } catch(Exception e) {
                        CONTROL=new Vector();
                    }
                    Vector vCondicion = null;
                    boolean listo = false;
                    DruidaConector conectores = null;
                    String indice = "";
                    try {
                        Date fechaTiempo = new Date();
                        // With architecture tracing on, the start and end marks both carry
                        // fechaTiempo, taken before the connector call.
                        if ( Contexto.getTrazasEnCalienteArq() )
                        {
                            Marca marca = new Marca(fechaTiempo,"--",null,"--","ON",Ley,"conectarPaginados", "I", "S","", (CONTROL==null?"null":CONTROL.toString()));
                            Marcador.addMarca(marca);
                        }

                        conectores = new DruidaConector(Ley, CONTROL,documento,vCondicion,request,ambito,false,false);

                        if ( Contexto.getTrazasEnCalienteArq() )
                        {
                            Marca marca = new Marca(fechaTiempo,"--",null,"--","ON",Ley,"conectar1", "F", "S","", "");
                            Marcador.addMarca(marca);
                        }
                        // With data tracing on, a copy of the connector XML is printed into a byte
                        // buffer and logged as one DAT mark; the inner test repeats the outer one.
                        if ( Contexto.getTrazasEnCalienteDat() )
                        {
                            Document doc = Contexto.getParser().crearDocumento();
                            org.w3c.dom.Element nodoAux = conectores.getXML();
                            doc.appendChild((org.w3c.dom.Element)doc.importNode(nodoAux,true));

                            ByteArrayOutputStream bas = new ByteArrayOutputStream();
                            BufferedOutputStream bos=new BufferedOutputStream(bas);
                            Contexto.getParser().imprimirDocumento(doc,bas);
                            if ( Contexto.getTrazasEnCalienteDat() )
                            {
                                Marca marca = new Marca(new Date(),"--",null,"--","BA","","--","-","S",bas.toString());
                                marca.setTipoTraza("DAT");
                                Marcador.addMarca(marca);
                            }
                        }

                        // TAPONES
                        if ( Contexto.getTaponesGrabar(null) )
                            Contexto.generaTrazaSimulador(
                                (org.w3c.dom.Element)(Contexto.getParser().crearDocumento().importNode(conectores.getXML(), true)),
                                CONTROL,
                                Ley,
                                null);

                        listo=!(conectores.hayMas());
                        indice = conectores.getIndice();
                    } catch(Exception e) {
                        // As in cargaPaginado, this tests toString(), which starts with the
                        // exception class name. An exception whose class is
                        // DruidaConectorException is therefore caught even when its message does
                        // not mention it. The text kept starts after the first colon, so the class
                        // name is dropped.
                        String t=e.toString();
                        if(t.indexOf("DruidaConectorException")!=-1) {
                            listo=true;
                            indice="";
                            mensaje = t.substring(t.indexOf(":")+1).replace('\r',' ').replace('\n',' ');
                        } else {
                            throw e;
                        }
                    }
                    // Uses the same selection as cargaPaginado: the parent of the last ROWSET
                    // whose ID equals rowset is searched, and a matching direct ROWSET or any
                    // direct ROW picks the element; otherwise the empty ROWSET created above
                    // replaces the list.
                    if(mensaje.length()==0) {
                        org.w3c.dom.Element conector2 = conectores.getXML();
                        NodeList rowsetNode = conector2.getElementsByTagName("ROWSET");
                        Node nodo;
                        int longNodo = rowsetNode.getLength();
                        for(int j=0;j<longNodo;j++) {
                            nodo = rowsetNode.item(j);
                            if(nodo.getAttributes() != null) {
                                // Si existe un rowset con el ID buscado, se toma su padre
                                if(nodo.getAttributes().getNamedItem("ID") != null) {
                                    if(nodo.getAttributes().getNamedItem("ID").getNodeValue().equals(rowset)) {
                                        try {
                                            conector2 = (Element)nodo.getParentNode();
                                        } catch(Exception e) {
                                            conector2 = conectores.getXML();
                                        }
                                        if( conector2 == null ) {
                                            conector2 = conectores.getXML();
                                        }
                                    }
                                }
                            }
                        }
                        int longConector = conector2.getChildNodes().getLength();
                        for(int j=0;j<longConector;j++) {
                            nodo =conector2.getChildNodes().item(j);
                            if(nodo.getNodeName().equals("ROWSET")) {
                                if(nodo.getAttributes() != null) {
                                    Node nombreRowset = nodo.getAttributes().getNamedItem("ID");
                                    if(nombreRowset != null ) {
                                        if(nombreRowset.getNodeValue().equals(rowset)) {
                                            elemento =(Element)nodo;
                                        }
                                    }
                                }
                            } else if(nodo.getNodeName().equals("ROW")) {
                                elemento = conector2;
                            }
                        }
                        //Sustituir los rowset del objeto de presentación
                        int longPadre = padre.getChildNodes().getLength();
                        // ROWSET children of the PAGINADO's parent are replaced by elemento, which
                        // is moved, not copied.
                        for(int j=0;j<longPadre;j++) {
                            nodo =padre.getChildNodes().item(j);
                            if(nodo!=null) {
                                if(nodo.getNodeName().equals("ROWSET")) {
                                    padre.removeChild(nodo);
                                    padre.appendChild(elemento);
                                    ((Element)padre).setAttribute("drdModificado","S");
                                }
                            }
                        }
                    }
                    NodeList listaPagina = documento.getElementsByTagName("PAGINA");
                    if(listaPagina.getLength()>0) {
                        for(int j=0; j<listaPagina.getLength();j++) {
                            // Each PAGINA's onload is extended as in cargaPaginado; when two
                            // PAGINADO load initially, the second call is appended after the
                            // first.
                            cadOnload=nombrePaginado+".cargaInicial('"+escaparJs(mensaje)+"',"+listo+",'"+indice+"');";
                            Node nodoOnload = listaPagina.item(j).getAttributes().getNamedItem("onload");
                            Element e = (Element)listaPagina.item(j);
                            if(nodoOnload!=null) {
                                cadOnload = nodoOnload.getNodeValue()+";"+cadOnload;
                                e.removeAttribute("onload");
                            }
                            e.setAttribute("onload",cadOnload);
                            e.setAttribute("drdModificado","S");
                        }
                    }
                }
            }
        }

        return documento;
    }

    /**
     * Returns attribute campo of the first tag element in documento, in document order; later
     * elements are never read. DOM-0010 is thrown when that first element lacks the attribute,
     * even if a later one has it, and DOM-0011 when there is no tag element.
     */
    public static String verAtributo(String tag, String campo, org.w3c.dom.Document documento) throws Exception {
        String valor = "";
        NodeList lista = documento.getElementsByTagName(tag);
        boolean encontrado=false;
        int i=0;
        Node siguiente;
        while ( !encontrado && i<lista.getLength() ){
            encontrado=true;
            Node nodo = lista.item(i);
            siguiente = nodo.getParentNode();
            Node sig = nodo.getAttributes().getNamedItem(campo);
            if (sig!=null){
                valor = sig.getNodeValue();
            }
            else{
                throw new Exception("DOM-0010: No exite Atributo '"+campo+"' en la etiqueta '"+tag+"'");
            }
            break;
        }
        if (!encontrado)
            throw new Exception("DOM-0011: No exite el etiqueta '"+tag+"'");
        return valor;
    }

    public static String verAtributo(String nombreAtributo, String campo, org.w3c.dom.Element children ) throws Exception {
        /*============================================================
        Descripción:	Devuelve el atributo valor del hijo cuyo atributo nombre sea campo
        ==============================================================*/
        String valor = "";

        // Only direct children are read, through the lowercase nombre and valor attributes. The
        // last child whose nombre equals campo and which has valor decides, and the empty string
        // comes back when there is none.
        for(int i=0;i<children.getChildNodes().getLength();i++) {
            Node nodo = children.getChildNodes().item(i);
            Node nodoValor = nodo.getAttributes().getNamedItem("nombre");
            if(nodoValor !=null) {
                if(nodoValor.getNodeValue().equals(campo)) {
                    Node nodoValor2 = nodo.getAttributes().getNamedItem("valor");
                    if(nodoValor2 !=null)
                        valor=nodoValor2.getNodeValue();
                }
            }
        }
        return valor;
    }

    /**
     * Optional-attribute form: a missing attribute gives the empty string.
     */
    public static String verAtributo(String tag,org.w3c.dom.Node children) throws Exception {
        return verAtributo(tag,children,false);
    }

    /**
     * Reads one attribute of the given node. When obligatorio is true, a missing attribute throws
     * DOM-0007; otherwise it yields the empty string. A null node throws DOM-0006 before anything
     * is read.
     */
    public static String verAtributo(String atributo,org.w3c.dom.Node children,boolean obligatorio) throws Exception {

        String valor = "";

        if(children==null){
            throw new Exception ("DOM-0006: VerAtributo("+atributo+") El parametro nodo es nulo");
        }

        Node nodo = children;
        Node nodoValor = nodo.getAttributes().getNamedItem(atributo);

        if(obligatorio){
            if(nodoValor==null) throw new Exception("DOM-0007: El atributo '"+atributo+"' no esta definido en la etiqueta.");
            valor=nodoValor.getNodeValue();
            if(valor==null) throw new Exception("DOM-0008: No exite el atributo '"+atributo+"'");

        }else{
            if(nodoValor !=null) {
                valor=nodoValor.getNodeValue();
                if(valor==null) throw new Exception("DOM-0009: No exite el atributo '"+atributo+"'");
            }
        }

        return valor;
    }

    /**
     * Searches with no previous value; see the three-argument overload.
     */
    public static String verAtributoOculto(String nombre, Element objetoPres) throws Exception {
        return verAtributoOculto(nombre,objetoPres,"");
    }

    public static String verAtributoOculto(String nombre, Element objetoPres, String valorPrevio ) throws Exception{
        /*============================================================
        Descripción:	Devuelve el valor del CAMPO cuyo NOMBRE sea nombre, buscando
        		en profundidad en el objeto de presentación. Si valorPrevio no
        		está vacío lo devuelve sin buscar.
        ==============================================================*/
        String v = valorPrevio;
        if(v.length()==0) {
            // The first pass reads only direct children whose NOMBRE equals nombre. Their VALOR
            // attribute or, failing that, their last text child sets v, and the last such child
            // wins.
            for(int i=0;i<objetoPres.getChildNodes().getLength();i++) { //recorro el ObjetoPresentación
                Node nodo = objetoPres.getChildNodes().item(i);
                if(nodo.getAttributes()!=null) {
                    Node atributoNombre = nodo.getAttributes().getNamedItem("NOMBRE");
                    if(atributoNombre !=null) {
                        if(atributoNombre.getNodeValue().equals(nombre)) {
                            Node nodoValor = nodo.getAttributes().getNamedItem("VALOR");
                            if(nodoValor !=null) {
                                v=nodoValor.getNodeValue();
                            }else {
                                if(nodo.getChildNodes() !=null ) {
                                    for(int j=0;j<nodo.getChildNodes().getLength();j++) {
                                        Node item=nodo.getChildNodes().item(j);
                                        if(item.getNodeType()==Node.TEXT_NODE) {
                                            v=item.getNodeValue();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only when the first pass found nothing, or only an empty value, does the search
            // descend into each element child in turn. v is passed along, so once a deeper call
            // finds a value the later calls return it unchanged. With the CAMPO two levels down,
            // the first child's call recurses and hands its value back to the top.
            if(v.length()==0) {
                for(int i=0;i<objetoPres.getChildNodes().getLength();i++) { //recorro el ObjetoPresentación
                    Node nodo = objetoPres.getChildNodes().item(i);
                    if (nodo.getNodeType() == Node.ELEMENT_NODE )
                        v= verAtributoOculto(nombre,(Element)nodo,v);
                }
                return v;
            }
            return v;
        }else {
            v=valorPrevio;
            return v;
        }
    }
}
