/*
 * Answers navigation questions over a net read from red + ".xml" under the XML.GUI property. It
 * finds which arcs leave a state, where a state and an event lead, and whether that target is an
 * LO or LP node. Each public method parses the file again into a local document and reads only the
 * direct element children of its root, using their id, id0, id1 and nombre attributes. EVENTO
 * elements act as arcs from id0 to id1, named by nombre.
 */
package es.calteto.druida.petri;

import es.calteto.druida.Contexto;
import es.calteto.druida.util.DruidaTokenizer;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DruidaNetPetri {

	/**
	 * Set only by carga; the public methods below read their own parsed copy instead of this
	 * shared field.
	 */
	private static Document netPetri = null;

	//**********************************************************
	//	c a r g a
	//**********************************************************
	private synchronized static void carga(String red) throws Exception {
		// Synchronized on the class, so two loads cannot assign the shared field at the same time.
		netPetri = Contexto.getParser().setXML(red + ".xml", Contexto.getPropiedad("XML.GUI"));
	}

	//**********************************************************
	//	g e t A r c o s S a l i d a
	//**********************************************************
	public static ArrayList getArcosSalida(String red, String estado, String evento) throws Exception {
		ArrayList lista = new ArrayList();

		Node nActual = null;
		boolean encontrado = false;

		if (red == null) {
			throw new Exception("No ha definido ninguna red de Navegaci\u00f3n.");
		}
		Document tmpNetPetri = Contexto.getParser().setXML(red + ".xml", Contexto.getPropiedad("XML.GUI"));

		Node nodo = tmpNetPetri.getDocumentElement();
		if (nodo != null && nodo.hasChildNodes()) {
			NodeList listaNodos = nodo.getChildNodes();
			int lup1 = (listaNodos==null)?0:listaNodos.getLength();
			// Every element child whose id0 equals estado adds its nombre, in document order, and
			// a root without children gives an empty list. Example: EVENTO id0="S1" nombre="ok"
			// and EVENTO id0="S1" nombre="cancel" give [ok, cancel].
			for (int lup = 0; lup < lup1 && !encontrado; lup++) {
				nActual = listaNodos.item(lup);
				if (nActual.getNodeType() == Node.ELEMENT_NODE) {
					Element eActual = (Element) nActual;

					if (eActual.getAttribute("id0") != null) {
						if (eActual.getAttribute("id0").equals(estado)) {
							lista.add(eActual.getAttribute("nombre"));
						}
					}
				}
			}

		} else {
			return lista;
		}

		return lista;
	}

	//**********************************************************
	//	g e t A r c o s S a l i d a T o S t r i n g
	//**********************************************************
	public static String getArcosSalidaToString(ArrayList arcosSalida) throws Exception {
		StringBuffer salida = new StringBuffer("");

		if (arcosSalida != null) {
			int nArcos = arcosSalida.size();
			salida.append("");
			// Each name is quoted and followed by a comma, and the final comma is then dropped.
			// For example [ok, cancel] becomes "'ok','cancel'", and an empty or null list gives
			// "".
			for (int lup = 0; lup < nArcos; lup++) {
				salida.append("'").append((String) arcosSalida.get(lup)).append("'").append(",");
			}
			if (salida.length() != 0) {
				salida = new StringBuffer(salida.substring(0, salida.length() - 1));
			}
		} else {
			salida = new StringBuffer("");
		}

		return salida.toString();
	}

	//**********************************************************
	//	g e t N o d o A r c o
	//**********************************************************
	public static String getNodoArco(String red, String estado, String evento) throws Exception {

		String traza = "";

		HashMap hEventos = new HashMap();

		String salida = "";

		Node nodo = null;

		HashMap elementos = null;

		if (red == null) {
			throw new Exception("No ha definido ninguna red de Navegaci\u00f3n.");
		}
		Document tmpNetPetri = Contexto.getParser().setXML(red + ".xml", Contexto.getPropiedad("XML.GUI"));

		// Maps every child element by id, with later duplicates replacing earlier ones. Each
		// EVENTO is also mapped from "id0|nombre" to its id1, so a state plus an event name leads
		// straight to the arc's destination.
		if (elementos == null) {
			elementos = new HashMap();
			nodo = tmpNetPetri.getDocumentElement();
			if (nodo != null && nodo.hasChildNodes()) {
				NodeList listaNodos = nodo.getChildNodes();
				int lup1 = (listaNodos==null)?0:listaNodos.getLength();
				for (int lup = 0; lup < lup1; lup++) {
					nodo = listaNodos.item(lup);
					if (nodo.getNodeType() == Node.ELEMENT_NODE) {
						Element eActual = (Element) nodo;

						elementos.put(eActual.getAttribute("id"), eActual);
						if (eActual.getNodeName().equals("EVENTO")) {
							hEventos.put(eActual.getAttribute("id0") + "|" + eActual.getAttribute("nombre"), eActual.getAttribute("id1"));
						}
					}
				}
			}
		}

		// When hot navigation tracing is on, entry and exit are recorded as NAV marks through
		// Marcador.
		if (Contexto.getTrazasEnCalienteNavegacion()) {
			Marca marca = new Marca(new Date(), "", null, "", "SR", "DruidaServlet", "I", "-", "S", "ENTRADA a getNodoArco con estado=" + estado + " evento=" + evento + " red="+red);
			marca.setTipoTraza("NAV");
			Marcador.addMarca(marca);
		}

		// estado must be an id in the net; an unknown id leaves eHijoActual null and the next call
		// throws NullPointerException.
		Element eHijoActual = (Element) elementos.get(estado);

		String tipoActual = eHijoActual.getNodeName();
		if (tipoActual != null) {
			// ENTRADA and EVENTO nodes follow their id1 link. Any other node follows the event
			// named evento, and with a blank evento the method stays on estado itself. A
			// state/event pair with no arc finds no element and ends in NullPointerException,
			// whereas getTipoNodoArco throws a descriptive message.
			if (tipoActual.equals("ENTRADA") || tipoActual.equals("EVENTO")) {
				eHijoActual = (Element) elementos.get(eHijoActual.getAttribute("id1"));
			} else if (evento != null && evento.trim().length() > 0) {
				eHijoActual = (Element) elementos.get((String) hEventos.get(estado + "|" + evento));
			}
			salida = eHijoActual.getAttribute("nombre") + "|" + eHijoActual.getAttribute("id");

			String trazaSalida = "Salida de getNodoArco=" + salida;
			String caso = null;
			// second token of "nombre|id" is the id of the target node
			es.calteto.druida.util.DruidaTokenizer st = new es.calteto.druida.util.DruidaTokenizer(salida, "|");
			String idNodo = st.nextToken();
			idNodo = st.nextToken();
			eHijoActual = (Element) elementos.get(idNodo);

			// Example: estado "S1", evento "ok", an EVENTO with id0 "S1", nombre "ok" and id1
			// "P2", and an LO element with id "P2", nombre "Alta" and casouso "CU1" give
			// "Alta|P2|CU1". For any other element type at P2 the result stays "Alta|P2".
			if (eHijoActual.getNodeName().equals("LO")) {
				traza = trazaSalida + " (LO)";

				// DOM getAttribute returns an empty string rather than null for a missing
				// attribute, so every LO result gets a third part, which may be empty, as in
				// "Alta|P2|".
				if ((caso = eHijoActual.getAttribute("casouso")) != null) {
					traza += " Caso de Uso=" + caso;
					salida += "|" + eHijoActual.getAttribute("casouso");
				}
			} else {
				traza = trazaSalida + " (LP)";
			}
		}

		if (Contexto.getTrazasEnCalienteNavegacion()) {
			Marca marca = new Marca(new Date(), "", null, "", "SR", "DruidaServlet", "I", "-", "S", traza);
			marca.setTipoTraza("NAV");
			Marcador.addMarca(marca);
		}

		return salida;
	}

	//**********************************************************
	//	g e t T i p o A r c o s S a l i d a T o S t r i n g
	//**********************************************************
	public static String getTipoArcosSalidaToString(ArrayList arcosSalida, String red, String estado) throws Exception {
		StringBuffer salida = new StringBuffer("");

		String tipoActual = null;
		if (arcosSalida != null) {
			int nArcos = arcosSalida.size();
			salida.append("");
			// Calls getTipoNodoArco for each arc name with the same red and estado, so the net
			// file is parsed once per arc. The 'LO'/'LP' entries keep the order of arcosSalida;
			// for example [ok, cancel] could give "'LO','LP'".
			for (int lup = 0; lup < nArcos; lup++) {
				tipoActual = getTipoNodoArco(red, estado, (String) arcosSalida.get(lup));
				salida.append("'").append(tipoActual).append("'").append(",");
			}
			if (salida.length() != 0) {
				salida = new StringBuffer(salida.substring(0, salida.length() - 1));
			}
		} else {
			salida = new StringBuffer("");
		}

		return salida.toString();
	}

	//**********************************************************
	//	g e t T i p o N o d o A r c o
	//**********************************************************
	public static String getTipoNodoArco(String red, String estado, String evento) throws Exception {

		String salida = "";

		Node nodo = null;

		String idNodoActual = null;

		HashMap hEventos = new HashMap();

		HashMap elementos = null;

		if (red == null) {
			throw new Exception("No ha definido ninguna red de Navegaci\u00f3n.");
		}
		
		Document tmpNetPetri = Contexto.getParser().setXML(red + ".xml", Contexto.getPropiedad("XML.GUI"));

		if (elementos == null) {
			elementos = new HashMap();
			nodo = tmpNetPetri.getDocumentElement();
			if (nodo != null && nodo.hasChildNodes()) {
				NodeList listaNodos = nodo.getChildNodes();
				int lup1 = (listaNodos==null)?0:listaNodos.getLength();
				for (int lup = 0; lup < lup1; lup++) {
					nodo = listaNodos.item(lup);
					if (nodo.getNodeType() == Node.ELEMENT_NODE) {
						Element eActual = (Element) nodo;

						elementos.put(eActual.getAttribute("id"), eActual);
						if (eActual.getNodeName().equals("EVENTO")) {
							hEventos.put(eActual.getAttribute("id0") + "|" + eActual.getAttribute("nombre"), eActual.getAttribute("id1"));
						}
					}
				}
			}
		}
		// Walks the nodes the same way as getNodoArco, but returns only the type of the node
		// reached.
		Element eHijoActual = (Element) elementos.get(estado);

		String tipoActual = eHijoActual.getNodeName();
		if (tipoActual != null) {
			if (tipoActual.equals("ENTRADA") || tipoActual.equals("EVENTO")) {
				eHijoActual = (Element) elementos.get(eHijoActual.getAttribute("id1"));
			} else if (evento != null && evento.trim().length() > 0) {
				// A state/event pair with no EVENTO arc is reported here with the net, state and
				// event named, before the lookup would yield null.
				if (estado == null || hEventos.get(estado + "|" + evento) == null) {
					throw new Exception("No existe en la red " + red + " ninguna acci\u00f3n en la que el elemento " + estado + " tenga asociado un evento " + evento);
				}

				eHijoActual = (Element) elementos.get((String) hEventos.get(estado + "|" + evento));

			}

			salida = eHijoActual.getAttribute("nombre") + "|" + eHijoActual.getAttribute("id");

			// second token of "nombre|id" is the id of the target node
			es.calteto.druida.util.DruidaTokenizer st = new es.calteto.druida.util.DruidaTokenizer(salida, "|");
			idNodoActual = st.nextToken();
			idNodoActual = st.nextToken();

			eHijoActual = (Element) elementos.get(idNodoActual);

			// Only elements named LO report "LO"; every other element type reached is reported as
			// "LP".
			if (eHijoActual.getNodeName().equals("LO")) {
				tipoActual = "LO";
			} else {
				tipoActual = "LP";
			}

			salida = tipoActual;
		}
		return salida;
	}

}
