/*
 * Writes a navigation reply as XML text and turns it into a DOM Document through the given parser.
 * The reply is either a success page with event, state, net and a Base64-encoded serialized
 * object, or an error page with the exception text. Both methods prepend the XML declaration only
 * when the SUPRIMIR/CABECERAXML property is "NO" or reading that property throws.
 */
package es.calteto.druida.petri;

import es.calteto.druida.Contexto;
import es.calteto.druida.parser.ParserBase;
import es.calteto.druida.util.DruidaEncodingBase64;

import java.io.Serializable;

import org.w3c.dom.Document;

public class DruidaHTMLLO {

	public static Document generaRespuestaCorrecta(ParserBase parser, String evento, String estado, String red, Object objeto)
		throws Exception {

		StringBuffer salida = new StringBuffer();
		Document tObjeto = null;

		try {
			String b = Contexto.getPropiedad("SUPRIMIR","CABECERAXML");
			if (b!=null && b.equals("NO")) {
				salida.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
			}
		}
		catch (Exception excIgn) {
			salida.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		}
		salida.append("<PAGINA>");
		salida.append("	<LONAVEGACION>");
		// evento, estado and red are appended as they are, so a null shows up as the text "null"
		// and any markup characters reach the parser unchanged.
		salida.append(new StringBuffer("		<EVENTO>").append(evento).append("</EVENTO>").toString());
		salida.append(new StringBuffer("		<ESTADO>").append(estado).append("</ESTADO>").toString());
		salida.append(new StringBuffer("		<RED>").append(red).append("</RED>").toString());

		// objeto must implement Serializable, otherwise the cast throws ClassCastException before
		// the parser is reached.
		salida.append("		<LOPARAMETROS>").append(DruidaEncodingBase64.encodeObject((Serializable) objeto)).append("</LOPARAMETROS>");
		salida.append("	</LONAVEGACION>");
		salida.append("</PAGINA>");

		tObjeto = parser.convierte(salida.toString());

		return tObjeto;
	}

	public static Document generaRespuestaError(ParserBase parser, Exception exc) throws Exception {

		StringBuffer salida = new StringBuffer();
		Document tObjeto = null;

		try {
			String b = Contexto.getPropiedad("SUPRIMIR","CABECERAXML");
			if (b!=null && b.equals("NO")) {
				salida.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
			}
		}
		catch (Exception excIgn) {
			salida.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		}

		salida.append("<PAGINA>");
		salida.append("	<LONAVEGACION>");
		// exc.toString() is escaped so that markup characters in the message keep the error page
		// well formed.
		salida.append(new StringBuffer("		<ERROR>").append(exc.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</ERROR>").toString());
		salida.append("	</LONAVEGACION>");
		salida.append("</PAGINA>");

		tObjeto = parser.convierte(salida.toString());

		return tObjeto;
	}

}
