/*
 * Looks up elements of a parsed net document by tag name and reads attributes or nested text from
 * them. Every method scans getElementsByTagName(tipo) in document order and compares one attribute
 * with a given value: getSource uses an attribute chosen by the caller, and the other three use
 * "id". Nothing in the document is changed, and a method with no match returns an empty list,
 * false or an empty string.
 */
package es.calteto.druida.petri;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DruidaDOMPetri
{

	//**********************************************************
	//	g e t S o u r c e
	//**********************************************************
	public static ArrayList getSource(String tipo, String origen, String destino, String valorOrigen, Document netPetri)
		throws Exception {
		ArrayList source = new ArrayList();

		boolean encontrado = false;
		// The scan does not stop at the first hit, so it adds one destino value for each element
		// whose origen equals valorOrigen, in document order. A matching element must also carry
		// the destino attribute, or getNamedItem yields null and the read throws.
		NodeList nodos = netPetri.getElementsByTagName(tipo);
		int nnodos = nodos.getLength();
		for (int lup = 0; lup < nnodos && !encontrado; lup ++) {
			Node nodo = nodos.item(lup);
			if (nodo != null && nodo.getAttributes() != null && nodo.getAttributes().getNamedItem(origen) != null) {
				if (nodo.getAttributes().getNamedItem(origen).getNodeValue() != null
						&& nodo.getAttributes().getNamedItem(origen).getNodeValue().equals(valorOrigen)) {
					Node nodon = nodo;
					source.add(nodon.getAttributes().getNamedItem(destino).getNodeValue());

				}
			}
		}

		return source;
	}

	//**********************************************************
	//	e x i s t e
	//**********************************************************
	public static boolean existe(String tipo, String id, Document netPetri) throws Exception {
		boolean encontrado = false;
		// Stops at the first element whose id equals id; elements without an id attribute are
		// skipped rather than failing.
		NodeList nodos = netPetri.getElementsByTagName(tipo);
		int nnodos = nodos.getLength();
		for (int lup = 0; lup < nnodos && !encontrado; lup ++) {
			Node nodo = nodos.item(lup);
			if (nodo != null && nodo.getAttributes() != null && nodo.getAttributes().getNamedItem("id") != null) {
				if (nodo.getAttributes().getNamedItem("id").getNodeValue() != null
						&& nodo.getAttributes().getNamedItem("id").getNodeValue().equals(id)) {
					encontrado = true;
				}
			}
		}

		return encontrado;
	}

	//**********************************************************
	//	g e t C o m a n d o
	//**********************************************************
	public static String getComando(String tipo, String id, Document netPetri) {
		String cmd = "";
		boolean encontrado = false;
		NodeList nodos = netPetri.getElementsByTagName(tipo);
		int nnodos = nodos.getLength();
		for (int lup = 0; lup < nnodos && !encontrado; lup ++) {
			Node nodo = nodos.item(lup);
			if (nodo != null && nodo.getAttributes() != null && nodo.getAttributes().getNamedItem("id") != null) {
				if (nodo.getAttributes().getNamedItem("id").getNodeValue() != null
						&& nodo.getAttributes().getNamedItem("id").getNodeValue().equals(id)) {

					Element eNetName = (Element) nodo;
					NodeList listaElementos = eNetName.getElementsByTagName("name");
					int lup2 = listaElementos.getLength();
					// Each name element under the match is visited, and each one whose first value
					// descendant has a child overwrites cmd, so the text of the last such name
					// wins. With no name element, encontrado stays false and the scan moves on to
					// later elements with the same id.
					for (int lup3 = 0; lup3 < lup2; lup3 ++) {
						Element eName = (Element) listaElementos.item(lup3);
						NodeList listaComandos = eName.getElementsByTagName("value");
						if (listaComandos.getLength() > 0) {
							Node nValue = listaComandos.item(0);
							if (nValue.hasChildNodes()) {
								Node nCmd = nValue.getFirstChild();
								// This is the text only when the first child is a text node; for
								// an element child getNodeValue gives null, and that null is
								// returned.
								cmd = nCmd.getNodeValue();
							}
						}
						encontrado = true;
					}

				}
			}
		}

		return cmd;
	}

	//**********************************************************
	//	g e t L i t e r a l A r c o
	//**********************************************************
	public static String getLiteralArco(String tipo, String id, Document netPetri) {
		String literal = "";
		
		boolean encontrado = false;
		NodeList nodos = netPetri.getElementsByTagName(tipo);
		int nnodos = nodos.getLength();
		for (int lup = 0; lup < nnodos && !encontrado; lup ++) {
			Node nodo = nodos.item(lup);
			if (nodo != null && nodo.getAttributes() != null && nodo.getAttributes().getNamedItem("id") != null) {
				if (nodo.getAttributes().getNamedItem("id").getNodeValue() != null
						&& nodo.getAttributes().getNamedItem("id").getNodeValue().equals(id)) {

					Element eNetName = (Element) nodo;
					// Only the first value descendant is read. encontrado is set only when it has
					// a child, so a match without value text lets later elements with the same id
					// be tried.
					NodeList listaElementos = eNetName.getElementsByTagName("value");
					if (listaElementos.getLength() > 0) {
						Node nValue = listaElementos.item(0);
						if (nValue.hasChildNodes()) {
							Node nLit = nValue.getFirstChild();
							literal = nLit.getNodeValue();
							encontrado = true;
						}
					}
				}
			}
		}

		return literal;
	}

}
