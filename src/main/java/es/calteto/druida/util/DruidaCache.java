/*
 * Keeps a process-wide, two-level registry of sfconexpool objects: pool name maps to an inner
 * HashMap keyed by each object's sNombre, and every mutating method synchronizes on the class.
 * insertar stamps an object with its activation time, derives an expiry time (Refresco) from its
 * strRefresco text and stores it. leer hands back the stored instance, or drops it and returns
 * null once that expiry has passed; modificar and borrar replace or remove entries. estado renders
 * one pool as a DOM page from a snapshot taken by copiaPool, and can first delete an entry. The
 * form action of that page embeds the value given to setServlet, so until setServlet is called the
 * action text starts with "null".
 */
package es.calteto.druida.util;

import es.calteto.druida.conector.sfconexpool;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Esta clase es el Pool de Conexiones permanentes, agrupadas por nombre de pool.
 */

public class DruidaCache {
	/**
	 * Outer map from pool name to inner HashMap (entry name to sfconexpool). The inner maps are
	 * changed in place, so any reference to one sees later inserts and removals.
	 */
	private static HashMap drCache = new java.util.HashMap();
	/**
	 * Base URL written into the form action of the page that estado builds; it is null until
	 * setServlet runs.
	 */
	private static String AppServlet = null;

/**
 * Removes the entry named Elemento from the pool; does nothing when the pool or the entry is
 * absent. The remove and put store the same inner map object back under the same key.
 */
public static synchronized void borrar(String pool,String Elemento) throws Exception {
	HashMap auxCache = (HashMap)drCache.get(pool);
	if ( (auxCache!=null) && (auxCache.get(Elemento)!=null) )  {
		auxCache.remove(Elemento);
		drCache.remove(pool);
		drCache.put(pool,auxCache);
	}
	auxCache = null;
}

/**
 * Deletes pElemento first when it is non-empty, so a page requested through the generated delete
 * link already lists the pool without that entry. Every node created is appended to Nodos, and n
 * is always the index of the node just added. A parent is reached either as n-1 (the node added
 * just before) or through an index saved in one of the i* variables. The returned PAGINA element
 * is created by XMLDoc but never attached to it; attaching it is left to the caller.
 */
public static Element estado(String pool,Document XMLDoc,String pElemento) throws Exception {
	if ( (pElemento!=null) && (pElemento.length()>0) )
		borrar(pool,pElemento);
	ArrayList Nodos = new ArrayList();
	int n=0;
	int iFila=0,iParentLinea=0,iFormulario=0,iParentTabla=0,iParentCelda=0,iTabla=0;
	Nodos.add(XMLDoc.createElement("PAGINA"));
	((Element)Nodos.get(n)).setAttribute("titulo", "Estado del Pool "+pool);
	n++;
	// n-1 is 0 here, so JAVASCRIPT hangs directly under PAGINA.
	Nodos.add(XMLDoc.createElement("JAVASCRIPT"));
		((Element)Nodos.get(n-1)).appendChild((Element)Nodos.get(n));
	n++;
	// The generated function posts the entry name and pool back to AppServlet through the page's
	// form. The pool is escaped with cadenaJs because it sits inside a quoted JS string
	// literal.
	Nodos.add(XMLDoc.createCDATASection("function "+nombreFuncion(pool)+"(tValor){document.forms[0].action='"+AppServlet+"?ON=DruidaPool';document.forms[0].pElemento.value=tValor;document.forms[0].pool.value='"+cadenaJs(pool)+"';document.forms[0].submit();}"));
		((Element)Nodos.get(n-1)).appendChild((CDATASection)Nodos.get(n));
	n++;
	// The form is attached to PAGINA (index 0) rather than to n-1, which is the CDATA script. Its
	// index is saved because both VARs and the outer table attach to it.
	Nodos.add(XMLDoc.createElement("FORMULARIO"));
		((Element)Nodos.get(n)).setAttribute("nombre","f");
		((Element)Nodos.get(0)).appendChild((Element)Nodos.get(n));
		iFormulario = n;
		n++;
		// The names "pool" and "pElemento" must match the fields that the generated script writes
		// through document.forms[0]. Renaming either one breaks the delete link.
		Nodos.add(XMLDoc.createElement("VAR"));
			((Element)Nodos.get(n)).setAttribute("nombre","pool");
			((Element)Nodos.get(n)).setAttribute("valor",pool);
			((Element)Nodos.get(iFormulario)).appendChild((Element)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("VAR"));
			((Element)Nodos.get(n)).setAttribute("nombre","pElemento");
			((Element)Nodos.get(n)).setAttribute("valor","");
			((Element)Nodos.get(iFormulario)).appendChild((Element)Nodos.get(n));
		n++;
		// Outer layout table: an orange TD on the left, a middle TD holding the data table, and a
		// closing orange TD added after all rows. Its index is kept because that last cell is
		// appended much later.
		Nodos.add(XMLDoc.createElement("TABLE"));
		((Element)Nodos.get(n)).setAttribute("border","0");
		((Element)Nodos.get(n)).setAttribute("width","100%");
		((Element)Nodos.get(n)).setAttribute("cellspacing","0");
		((Element)Nodos.get(n)).setAttribute("cellpadding","0");
		((Element)Nodos.get(n)).setAttribute("top","48");
		iParentTabla = n;
		((Element)Nodos.get(iFormulario)).appendChild((Element)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("width","7");
			((Element)Nodos.get(n)).setAttribute("bgcolor","FF6633");
			((Element)Nodos.get(iParentTabla)).appendChild((Element)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TD"));
		iParentCelda = n;
		((Element)Nodos.get(iParentTabla)).appendChild((Element)Nodos.get(n));
		n++;
		// TABLA DE DATOS
		Nodos.add(XMLDoc.createElement("TABLE"));
		((Element)Nodos.get(n)).setAttribute("border","0");
		((Element)Nodos.get(n)).setAttribute("width","100%");
		((Element)Nodos.get(n)).setAttribute("nombre","t1");
		// Saved because the title row, the header row and every data row attach to this table.
		iTabla = n;
		((Element)Nodos.get(iParentCelda)).appendChild((Element)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TR"));
		((Element)Nodos.get(n)).setAttribute("valign","top");
		((Element)Nodos.get(iTabla)).appendChild((Element)Nodos.get(n));
		n++;
		// colspan 8 matches the eight header cells and the eight cells of each data row.
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("bgcolor","#FFAD42");
			((Element)Nodos.get(n)).setAttribute("colspan","8");
			((Element)Nodos.get(n)).setAttribute("style","font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle");
			((Element)Nodos.get(n-1)).appendChild((Element)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createTextNode("CONTENIDO DEL POOL "+pool));
			((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TR"));
		((Element)Nodos.get(n)).setAttribute("valign","top");
		// iFila first marks the header row; the loop below reuses it for each data row.
		iFila = n;
		((Element)Nodos.get(iTabla)).appendChild((Element)Nodos.get(n));
		n++;
		// Each header cell attaches to iFila, and its text node attaches to n-1, the cell just
		// created.
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("bgcolor","#FFEBD8");
			((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
		n++;
			Nodos.add(XMLDoc.createTextNode("Nº"));
				((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("bgcolor","#FFEBD8");
			((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
		n++;
			Nodos.add(XMLDoc.createTextNode("NOMBRE"));
				((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("bgcolor","#FFEBD8");
			((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
		n++;
			Nodos.add(XMLDoc.createTextNode("LLAMANTE"));
				((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("bgcolor","#FFEBD8");
			((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
		n++;
			Nodos.add(XMLDoc.createTextNode("ESTADO"));
				((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("bgcolor","#FFEBD8");
			((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
		n++;
			Nodos.add(XMLDoc.createTextNode("ACCESOS"));
				((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("bgcolor","#FFEBD8");
			((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
		n++;
			Nodos.add(XMLDoc.createTextNode("ACTIVO DESDE"));
				((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("bgcolor","#FFEBD8");
			((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
		n++;
			Nodos.add(XMLDoc.createTextNode("ELIMINAR"));
				((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
		n++;
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("bgcolor","#FFEBD8");
			((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
		n++;
			Nodos.add(XMLDoc.createTextNode("DESACTIVAR"));
				((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
		n++;


			// Works on a copy taken under the class lock, so building the page holds no lock while
			// other threads insert or remove. Only the map is copied; the sfconexpool objects are
			// the same instances the registry holds. An unknown pool yields null, and the page
			// then has headers and no rows.
			java.util.HashMap auxCache = copiaPool(pool);
			if (auxCache!=null) {
				int iConexiones = auxCache.size();
				// Rows follow HashMap iteration order, so the Nº column (i) is only a position in
				// this snapshot, not a stable identifier of the entry.
				Object[] Key=auxCache.keySet().toArray();
				for (int i=0;i<iConexiones;i++)  {
					sfconexpool Objeto = (sfconexpool)auxCache.get((String)Key[i]);

					Nodos.add(XMLDoc.createElement("TR"));
					((Element)Nodos.get(n)).setAttribute("valign","top");
					iFila = n;
					((Element)Nodos.get(iTabla)).appendChild((Element)Nodos.get(n));
					n++;
					Nodos.add(XMLDoc.createElement("TD"));
						((Element)Nodos.get(n)).setAttribute("bgcolor","#F5DFC2");
						((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
						((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
					n++;
						Nodos.add(XMLDoc.createTextNode(Integer.toString(i)));
							((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
					n++;
					Nodos.add(XMLDoc.createElement("TD"));
						((Element)Nodos.get(n)).setAttribute("bgcolor","#F5DFC2");
						((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
						((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
					n++;
						Nodos.add(XMLDoc.createTextNode(Objeto.sNombre));
							((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
					n++;
					Nodos.add(XMLDoc.createElement("TD"));
						((Element)Nodos.get(n)).setAttribute("bgcolor","#F5DFC2");
						((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
						((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
					n++;
						Nodos.add(XMLDoc.createTextNode(Objeto.strLlamante));
							((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
					n++;
					Nodos.add(XMLDoc.createElement("TD"));
						((Element)Nodos.get(n)).setAttribute("bgcolor","#F5DFC2");
						((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
						((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
					n++;
					// Estado values 0, 1 and 2 get a label; any other value shows "--".
					String strEstado="--";
					switch (Objeto.Estado) {
						case 0:
							strEstado = "Sin Conexión";
							break;
						case 1:
							strEstado = "Canal Libre";
							break;
						case 2:
							strEstado = "Canal Ocupado";
							break;
					}
						Nodos.add(XMLDoc.createTextNode(strEstado));
							((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
					n++;
					Nodos.add(XMLDoc.createElement("TD"));
						((Element)Nodos.get(n)).setAttribute("bgcolor","#F5DFC2");
						((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
						((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
						n++;
						Nodos.add(XMLDoc.createTextNode(Long.toString(Objeto.numPeti)));
							((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
					n++;
					Nodos.add(XMLDoc.createElement("TD"));
						((Element)Nodos.get(n)).setAttribute("bgcolor","#F5DFC2");
						((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
						((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
					n++;
						// ActivoDesde holds epoch milliseconds, set in insertar.
						// Timestamp.toString renders it as yyyy-mm-dd hh:mm:ss.f in the JVM's
						// default time zone.
						Nodos.add(XMLDoc.createTextNode(new Timestamp(Objeto.ActivoDesde).toString()));
							((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
					n++;
					Nodos.add(XMLDoc.createElement("TD"));
						((Element)Nodos.get(n)).setAttribute("bgcolor","#F5DFC2");
						((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
						((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
						// Saved so that the optional link below is placed inside this cell and not
						// inside the row.
						iParentLinea = n;
					n++;
					String mStrelimina = "--";
					// For pool "BD" no link is made, so n-1 is the cell and "--" goes straight
					// into it. For any other pool, n-1 is the new A element, so "ELIMINAR" becomes
					// the link text. The href calls this pool's script function with the entry
					// name escaped by cadenaJs.
					if (!pool.equals("BD"))  {
						Nodos.add(XMLDoc.createElement("A"));
							((Element)Nodos.get(n)).setAttribute("class","boton");
							((Element)Nodos.get(n)).setAttribute("HREF","javascript:"+nombreFuncion(pool)+"('"+cadenaJs(Objeto.sNombre)+"');");
							((Element)Nodos.get(iParentLinea)).appendChild((Element)Nodos.get(n));
						n++;
						mStrelimina = "ELIMINAR";
					}
							Nodos.add(XMLDoc.createTextNode(mStrelimina));
								((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
					n++;
					Nodos.add(XMLDoc.createElement("TD"));
						((Element)Nodos.get(n)).setAttribute("bgcolor","#F5DFC2");
						((Element)Nodos.get(n)).setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
						((Element)Nodos.get(iFila)).appendChild((Element)Nodos.get(n));
					n++;
						// Only a text label; unlike ELIMINAR, it gets no link or handler.
						Nodos.add(XMLDoc.createTextNode("DESACTIVAR"));
							((Element)Nodos.get(n-1)).appendChild((Text)Nodos.get(n));
					n++;
				} // for i=0...conexiones
			}
		// Right-hand orange column; it is appended to the outer table after the data table is
		// complete.
		Nodos.add(XMLDoc.createElement("TD"));
			((Element)Nodos.get(n)).setAttribute("width","8");
			((Element)Nodos.get(n)).setAttribute("bgcolor","FF6633");
			((Element)Nodos.get(iParentTabla)).appendChild((Element)Nodos.get(n));
		n++;
	return (Element)Nodos.get(0);
}
/**
 * Builds the script function name by appending the pool name to a fixed prefix, turning each
 * character that is not a letter, digit or underscore into '_'. For example, "Pool-1" gives
 * "eliminaDruidaPoolPool_1". Pools "a-b" and "a.b" both give "eliminaDruidaPoola_b".
 * Character.isLetterOrDigit also accepts non-ASCII letters. A null pool yields just the prefix.
 */
private static String nombreFuncion(String pool) {
	StringBuffer sb = new StringBuffer("eliminaDruidaPool");
	if (pool != null) {
		for (int i = 0; i < pool.length(); i++) {
			char c = pool.charAt(i);
			sb.append((Character.isLetterOrDigit(c) || c == '_') ? c : '_');
		}
	}
	return sb.toString();
}
private static String cadenaJs(String valor) {
	if (valor == null)
		return "";
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < valor.length(); i++) {
		char c = valor.charAt(i);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == ' ') {
			sb.append(c);
		} else {
			String hex = Integer.toHexString(c);
			sb.append("\\u");
			for (int j = hex.length(); j < 4; j++)
				sb.append('0');
			sb.append(hex);
		}
	}
	return sb.toString();
}
/**
 * Uses the same class lock as the mutators, so the copy never sees an inner map halfway through a
 * change. It returns null for an unknown pool and otherwise a new map holding the same values.
 */
private static synchronized HashMap copiaPool(String pool) {
	HashMap auxCache = (HashMap)drCache.get(pool);
	return (auxCache==null) ? null : new HashMap(auxCache);
}
/**
 * Reads the value stored by setServlet without taking the class lock.
 */
public static String getServlet() {
	return AppServlet;
}
/**
 * Stamps ActivoDesde and ConexActiva with the current time through two separate clock reads, then
 * sets Refresco from strRefresco. "SI" gives 0, which leer treats as never expiring. Otherwise the
 * first unit found, checked in the order a, d, h, msg, s, m, takes the digits before it,
 * multiplies them by that unit in milliseconds and adds ActivoDesde. For example, "2h" gives
 * ActivoDesde + 2*3600000. A null strRefresco or a non-numeric prefix throws before the map is
 * touched. Text matching no unit leaves Refresco as it was.
 */
public static synchronized void insertar(String pool,sfconexpool Elemento) throws Exception {
	HashMap auxCache = (HashMap)drCache.get(pool);
	Elemento.ActivoDesde = new Date().getTime();
	Elemento.ConexActiva = new Date().getTime();
	if (Elemento.strRefresco.equals("SI"))
		Elemento.Refresco=0;
	else if (Elemento.strRefresco.indexOf("a")!=-1)  {
		String strValor = Elemento.strRefresco;
		int lValor = Integer.parseInt(strValor.substring(0,strValor.indexOf("a")));
		// 31536000000 ms is 365 days of 86400000 ms, so the "a" unit is a 365-day year.
		String auxStrTime = "31536000000";
		long lTime = Long.parseLong(auxStrTime);
		Elemento.Refresco = Elemento.ActivoDesde + ((new Integer(lValor)).longValue()*lTime);
	}
	else if (Elemento.strRefresco.indexOf("d")!=-1)  {
		String strValor = Elemento.strRefresco;
		int lValor = Integer.parseInt(strValor.substring(0,strValor.indexOf("d")));
		String auxStrTime = "86400000";
		long lTime = Long.parseLong(auxStrTime);
		Elemento.Refresco = Elemento.ActivoDesde + ((new Integer(lValor)).longValue()*lTime);
	}
	else if (Elemento.strRefresco.indexOf("h")!=-1)  {
		String strValor = Elemento.strRefresco;
		int lValor = Integer.parseInt(strValor.substring(0,strValor.indexOf("h")));
		String auxStrTime = "3600000";
		long lTime = Long.parseLong(auxStrTime);
		Elemento.Refresco = Elemento.ActivoDesde + ((new Integer(lValor)).longValue()*lTime);
	}
	else if (Elemento.strRefresco.indexOf("msg")!=-1)  {
		String strValor = Elemento.strRefresco;
		int lValor = Integer.parseInt(strValor.substring(0,strValor.indexOf("msg")));
		String auxStrTime = "1";
		long lTime = Long.parseLong(auxStrTime);
		Elemento.Refresco = Elemento.ActivoDesde + ((new Integer(lValor)).longValue()*lTime);
	}
	else if (Elemento.strRefresco.indexOf("s")!=-1)  {
		String strValor = Elemento.strRefresco;
		int lValor = Integer.parseInt(strValor.substring(0,strValor.indexOf("s")));
		String auxStrTime = "1000";
		long lTime = Long.parseLong(auxStrTime);
		Elemento.Refresco = Elemento.ActivoDesde + ((new Integer(lValor)).longValue()*lTime);
	}
	else if (Elemento.strRefresco.indexOf("m")!=-1)  {
		String strValor = Elemento.strRefresco;
		int lValor = Integer.parseInt(strValor.substring(0,strValor.indexOf("m")));
		String auxStrTime = "60000";
		long lTime = Long.parseLong(auxStrTime);
		Elemento.Refresco = Elemento.ActivoDesde + ((new Integer(lValor)).longValue()*lTime);
	}
	// A new pool name creates its inner map. For a name already present, the new object replaces
	// the old one and the new object's numPeti is incremented. Its ActivoDesde was already reset
	// above.
	if (auxCache==null) {
		HashMap newCache = new HashMap();
		newCache.put(Elemento.sNombre,Elemento);
		drCache.put(pool,newCache);
	}
	else {
		if (auxCache.get(Elemento.sNombre)==null) {
			auxCache.put(Elemento.sNombre,Elemento);
		}
		else {
			auxCache.remove(Elemento.sNombre);
			Elemento.numPeti++;
			auxCache.put(Elemento.sNombre,Elemento);
		}
		drCache.remove(pool);
		drCache.put(pool,auxCache);
	}
	auxCache = null;
}
/**
 * Returns the stored instance, so a caller's changes to it affect the registry directly. It
 * returns null when the pool or entry is missing, or when Refresco is non-zero and has passed. In
 * that last case the entry is also removed.
 */
public static synchronized sfconexpool leer(String pool,String Elemento,boolean Actualizar) throws Exception {
	sfconexpool Objeto=null;
	HashMap auxCache = (HashMap)drCache.get(pool);
	if ( (auxCache!=null) && (auxCache.get(Elemento)!=null) )  {
		Objeto = (sfconexpool)auxCache.get(Elemento);
		boolean fValido = true;
		Date ahora = new Date ();
		if (((sfconexpool)Objeto).Refresco!=0) {
			if (ahora.getTime()>((sfconexpool)Objeto).Refresco)
				fValido = false;
		}
		if (!fValido) {
			auxCache.remove(((sfconexpool)Objeto).sNombre);
			drCache.remove(pool);
			drCache.put(pool,auxCache);
			Objeto = null;
		}
		else if (Actualizar) {
				((sfconexpool)Objeto).numPeti ++;
				auxCache.remove(((sfconexpool)Objeto).sNombre);
				if (((sfconexpool)Objeto).Refresco!=0) {
					if (new java.util.Date().getTime()<((sfconexpool)Objeto).Refresco)
						auxCache.put(((sfconexpool)Objeto).sNombre,Objeto);
				}
				else
					auxCache.put(((sfconexpool)Objeto).sNombre,Objeto);
				drCache.remove(pool);
				drCache.put(pool,auxCache);
		}
	}
	auxCache = null;
	return Objeto;
}
/**
 * Runs only when something is stored under the name Elemento. It then removes and stores by
 * Objeto.sNombre instead. When the two names differ, the old entry stays and Objeto is added under
 * its own name. Refresco is not recomputed, so the new object keeps its own expiry.
 */
public static synchronized void modificar(String pool,String Elemento,sfconexpool Objeto) throws Exception {
	HashMap auxCache = (HashMap)drCache.get(pool);
	if ( (auxCache!=null) && (auxCache.get(Elemento)!=null) )  {
		((sfconexpool)Objeto).numPeti ++;
		auxCache.remove(((sfconexpool)Objeto).sNombre);
		auxCache.put(((sfconexpool)Objeto).sNombre,Objeto);
		drCache.remove(pool);
		drCache.put(pool,auxCache);
	}
	auxCache = null;
}
/**
 * The value becomes part of the form action in the script that estado generates.
 */
public static synchronized void setServlet(String AppServer) {
	AppServlet = AppServer;
}}
