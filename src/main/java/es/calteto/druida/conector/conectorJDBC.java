/*
 * Runs one configured SQL statement through JDBC and turns the outcome into nodes of an output
 * document. LanzaServicio reads the service settings from Propiedades and appends any filter
 * fragments to the query. It binds each '?' placeholder from the input values by declared field
 * type. It then either executes a modifying statement, reporting the affected row count and
 * optionally writing a file into a BLOB through a second statement, or runs a query and emits one
 * ROW node per result row. The fields CamposTrama and hayMas keep paging state from the last call,
 * which getIndice, getVectorTramado and hayMas expose afterwards.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.dom.DOMManager;
import es.calteto.druida.util.DruidaTokenizer;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * Uses inherited members that are not declared here: the node builders (_creaElementoRaiz,
 * _creaElemento, _setAttribute, _appendChild, _creaTextNode, _creaElementoCampo),
 * _setTipoDatoSalida and sfconex, which hands out and takes back pooled connections.
 */
public class conectorJDBC extends DruidaGestorConector {

/**
 * Set from the properties at the start of each call; used in the trace mark and when asking the
 * pool for a connection.
 */
private String                   NombreServicio        = "";
/**
 * Declared input fields; element i gives the name, type and mandatory flag for the value at index
 * i of the caller's input vector.
 */
private Vector                   CamposEntrada;
/**
 * Declared output fields, read in order for each result row; in DruidaMonitor mode it is rebuilt
 * from the result set's column metadata.
 */
private Vector                   CamposSalida;
private Vector                   Total;
/**
 * Bind fields whose non-null valorCondicion overrides the input value of the same name; after a
 * limited query their valorCondicion holds the last emitted row's values.
 */
private Vector                   CamposTrama;
/**
 * False once the result set has no further row; reset to true before each query loop and left
 * untouched by modifying statements.
 */
private boolean hayMas = true;
private String strSeparadorItem = null;
private boolean esElPrimero = true;
/**
 * Callers must pass at least as many input values as the query has placeholders, in the same order
 * as the declared input fields. Any exception rolls back the connection, returns it to the pool
 * and is rethrown. On success it returns whatever nodoDatos holds after the last append.
 */
public Object LanzaServicio(Propiedades propiedades, Vector vCamposEntrada, Document documentobase,
		Vector vBindCampos, String strUriUsuario,boolean blnTransaccional,boolean bCerrarConexion,javax.servlet.http.HttpServletRequest httprequest)throws Exception{
		Connection connection = null;
		int indiceEntradas = 0;
		Object elementoHijos = null;
	Object nodoDatos = null;
	DruidaCampo druidaCampo;
	PreparedStatement ps = null;
	// Switches the output data type before any node is created for this call.
	if (propiedades.getGeneraObjetos()) {
		_setTipoDatoSalida((short) 1);
	}
	NombreServicio = propiedades.getNombreServicio();
	CamposEntrada = new Vector();
	CamposEntrada = propiedades.getCamposEntrada();

	CamposSalida = new Vector();
	CamposSalida = propiedades.getCamposSalida();
	// Bind values supplied by the caller win over the bind fields configured in the properties.
	if (vBindCampos != null) { // Si el servicio tiene definido un bind con valores
		// incluidos
		CamposTrama = new Vector();
		CamposTrama = vBindCampos;
	} else {
		CamposTrama = new Vector();
		CamposTrama = propiedades.getCamposTrama();
	}
	nodoDatos = _creaElementoRaiz(documentobase,"ROWSET",propiedades.getNombreObjetoRoot());
       //Se a\u00F1ade atributo id al nodoRaiz
	if (propiedades.getStrTipo().equals("JDBC-EJB")) 
		nodoDatos = _setAttribute(nodoDatos,"ID","vSalida");
	// strQuery is what gets prepared and traced; query mirrors it for the statement-kind test,
	// while the update-versus-execute choice further down reads the unfiltered configured SQL.
	String strQuery = propiedades.getJDBC();
	String query = propiedades.getJDBC();
	
	// Each '|'-separated filter spec is resolved by DOMManager.obtenFiltro against the input
	// values, request and user, and the fragments are appended in order; for example, specs 'a|b'
	// give the base SQL followed by the fragment for a and then the fragment for b.
	if (propiedades.getFiltroJDBC() != null){
		DruidaTokenizer tokenizer1 = new DruidaTokenizer(propiedades.getFiltroJDBC(),"|");
		int inicio = 0;
		int longi = tokenizer1.countTokens();
		for(inicio=0;inicio<longi;inicio++){
			String strFiltro = tokenizer1.nextToken();
			String strTrozoQuery = DOMManager.obtenFiltro (strFiltro, vCamposEntrada, httprequest,strUriUsuario); 
			strQuery += strTrozoQuery;	
		}	
		query = strQuery;	
	}
 
	//Escribe marca en el inicio del servicio
	if (Contexto.getTrazasEnCalienteArq () ){
		// Without a request the mark records "localhost" as the remote host.
		Marcador.addMarca(new Marca (new Date(), strUriUsuario, httprequest, (httprequest != null ? httprequest.getRemoteHost() : "localhost"), "JD", NombreServicio, "--", "-", "S", strQuery));
	}
	// StringTokenizer skips the delimiters, so the count is the token count minus one, plus one
	// when the text ends in '?'; e.g. "a=? and b=?" yields tokens "a=" and " and b=", so 2 - 1 + 1
	// = 2 parameters.
	StringTokenizer tok  = new StringTokenizer(strQuery,"?");
    int nNumeroParametros = tok.countTokens()-1;
	if (strQuery.endsWith("?")) nNumeroParametros++;
 
	// Recomputed later if monitor mode rebuilds the output fields.
	int longitudCamposSalida = CamposSalida.size();
	try {
	// The transactional and close flags are passed to the pool and later decide whether this
	// method commits.
	connection = sfconex.get (propiedades.getPool(), strUriUsuario,blnTransaccional,bCerrarConexion,NombreServicio);
	ps = connection.prepareStatement (strQuery);
	boolean blnError = false;
	
	// A null statement is reported as the pool failing to supply a valid connection.
	if (ps == null){
		throw new Exception ("El pool de conexiones no ha devuelto una conexi\u00F3n v\u00E1lida");
	} else {
	
		// Parameter n (1-based) takes input value n-1, typed by declared input field n-1. A bind
		// field with the same name and a non-null valorCondicion replaces that value, and when
		// several match, the last one wins.
		for (indiceEntradas = 0;indiceEntradas < nNumeroParametros;indiceEntradas++){
		int idParametro = indiceEntradas + 1;
		druidaCampo = new DruidaCampo();
		druidaCampo = (DruidaCampo)CamposEntrada.elementAt(indiceEntradas);
		Object valorSalida = vCamposEntrada.elementAt(indiceEntradas);
		int longitudCamposTrama = CamposTrama.size();
		for (int i = 0;i < longitudCamposTrama;i++){
			DruidaCampo druidaCampoTrama = (DruidaCampo)CamposTrama.elementAt(i);						
			if (druidaCampo.getNombre().equals(druidaCampoTrama.getNombre())){
				if (druidaCampoTrama.getValorCondicion() != null) {
					valorSalida = druidaCampoTrama.getValorCondicion();
				}
			}
				
		}
		// The literal text "null" is treated the same as a missing value.
		if (valorSalida != null && valorSalida.toString().equals("null")) {
			valorSalida = null;
		}
		// A missing value for a mandatory field aborts the call. Otherwise it is bound as SQL NULL
		// with the JDBC type matching the declared type, and an unrecognised type passes 0, which
		// is Types.NULL.
		if (valorSalida == null) {
			if (druidaCampo.getObligatorio()) {
				throw new Exception ("Al campo " + druidaCampo.getNombre() + " no se le puede asignar un valor nulo porque es un campo obligatorio");
			} else {
				int iTipo = 0;
				if ((druidaCampo.getTipo().equals("STRING"))||(druidaCampo.getTipo().equals("XML"))){
					iTipo = Types.VARCHAR;
				}else if (druidaCampo.getTipo().equals("DATE")){
					iTipo = Types.DATE;
				}else if (druidaCampo.getTipo().equals("INTEGER")){
					iTipo = Types.INTEGER;
				}else if (druidaCampo.getTipo().equals("TIMESTAMP")){
					iTipo = Types.TIMESTAMP;
				}else if ((druidaCampo.getTipo().equals("FLOAT"))||(druidaCampo.getTipo().equals("DECIMAL"))){
					// FLOAT and DECIMAL are both declared as Types.FLOAT when null, although
					// non-null DECIMAL values are bound as BigDecimal.
					iTipo = Types.FLOAT;
				}else if (druidaCampo.getTipo().equals("DOUBLE")){
					iTipo = Types.DOUBLE;
				}else if (druidaCampo.getTipo().equals("BLOB")){
					iTipo = Types.BLOB;
				}else if (druidaCampo.getTipo().equals("CLOB")){
					iTipo = Types.CLOB;
				}else if (druidaCampo.getTipo().equals("FICHERO")){
					iTipo = Types.BLOB;
				}		
				ps.setNull(idParametro,iTipo);
			}
		} else {
			// Each non-null branch converts the value's text. Any failure is replaced by a message
			// naming the field and its expected type, and the original cause is not chained.
			if (druidaCampo.getTipo().equals("STRING")){
				try {
					ps.setString(idParametro,valorSalida.toString());
				} catch (Exception ex){
					throw new Exception ("El conector espera que al CAMPO " + druidaCampo.getNombre() + " se le asigne un valor de tipo " + druidaCampo.getTipo());
				}
			} else if (druidaCampo.getTipo().equals("DATE")){
				try {
					// Expects day/month/year text; SimpleDateFormat is lenient by default, so an
					// out-of-range day rolls into the next month instead of failing, and only the
					// date part reaches the parameter.
					SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
					Date d = formato.parse(valorSalida.toString().trim());
					java.sql.Date dSQL = new java.sql.Date(d.getTime());
					ps.setDate(idParametro,dSQL);
				} catch (Exception ex){
					throw new Exception ("El conector espera que al CAMPO " + druidaCampo.getNombre() + " se le asigne un valor de tipo " + druidaCampo.getTipo());
				}	
			} else if (druidaCampo.getTipo().equals("INTEGER")){
				try {
					ps.setInt(idParametro,Integer.parseInt(valorSalida.toString().trim()));
				} catch (Exception ex){
					throw new Exception ("El conector espera que al CAMPO " + druidaCampo.getNombre() + " se le asigne un valor de tipo " + druidaCampo.getTipo());
				}
			} else if (druidaCampo.getTipo().equals("TIMESTAMP")){
				try {
					// The ISO-like pattern with fractional seconds is tried first. A parse
					// failure, or a result at epoch zero, falls through to the day-first pattern,
					// whose own failure ends in the typed error below.
					SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
					Date d;
					try {
						d = formato.parse(valorSalida.toString().trim());
					} catch (java.text.ParseException pe) {
						d = null;
					}
					// Si no encaja con el primer formato se prueba con dd/MM/yyyy HH:mm:ss
					if (d == null || d.getTime() == 0) {
						formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						d = formato.parse(valorSalida.toString().trim());
					}
					java.sql.Timestamp dSQL = new java.sql.Timestamp(d.getTime());
					ps.setTimestamp(idParametro,dSQL);
				} catch (Exception ex){
					throw new Exception ("El conector espera que al CAMPO " + druidaCampo.getNombre() + " se le asigne un valor de tipo " + druidaCampo.getTipo());
				}	
			} else if ((druidaCampo.getTipo().equals("FLOAT"))||(druidaCampo.getTipo().equals("DECIMAL"))){
				// Stripping stops at one character or at a non-zero first character: "007.5"
				// becomes "7.5", "000" becomes "0", "0.5" becomes ".5", which both parsers still
				// accept, and "-05" is left as is.
				String valor = valorSalida.toString();
				// Se quitan los ceros a la izquierda, dejando al menos un car\u00E1cter
				while (valor.length() > 1 && valor.indexOf("0") == 0)
					valor = valor.substring(1);
				try {
					// DECIMAL keeps the exact digits via BigDecimal; FLOAT goes through a float,
					// so values like 0.1 are rounded to single precision.
					if (druidaCampo.getTipo().equals("DECIMAL")) ps.setBigDecimal(idParametro,new java.math.BigDecimal(valor.trim()));
					else ps.setFloat(idParametro,Float.parseFloat(valor.trim()));
				} catch (Exception ex){
					throw new Exception ("El conector espera que al CAMPO " + druidaCampo.getNombre() + " se le asigne un valor de tipo " + druidaCampo.getTipo());
				}	 
			} else if (druidaCampo.getTipo().equals("DOUBLE")){
				try {
					ps.setDouble(idParametro,Double.parseDouble(valorSalida.toString().trim()));
				} catch (Exception ex){
					throw new Exception ("El conector espera que al CAMPO " + druidaCampo.getNombre() + " se le asigne un valor de tipo " + druidaCampo.getTipo());
				}
			} else if (druidaCampo.getTipo().equals("BLOB")) {
				// El BLOB se escribe despu\u00E9s con la sentencia de propiedades.getBLOB()
			} else if (druidaCampo.getTipo().equals("CLOB")) {
				// CLOB and FICHERO inputs are bound as plain strings, so a FICHERO value is sent
				// as its text, not as file content.
				try {
					ps.setString(idParametro,valorSalida.toString());
				} catch (Exception ex){
					throw new Exception ("El conector espera que al CAMPO " + druidaCampo.getNombre() + " se le asigne un valor de tipo " + druidaCampo.getTipo());
				}
			} else if (druidaCampo.getTipo().equals("FICHERO")){
				try {
					ps.setString(idParametro,valorSalida.toString());
				} catch (Exception ex){
					throw new Exception ("El conector espera que al CAMPO " + druidaCampo.getNombre() + " se le asigne un valor de tipo " + druidaCampo.getTipo());
				}
			}  
		}
		valorSalida = null;
		}
		// The filtered query is treated as modifying when it contains neither SELECT nor CALL as
		// substrings, or contains DELETE, UPDATE or INSERT as whole words. For example, "INSERT
		// INTO t SELECT ..." takes this branch, while "SELECT * FROM t" goes to the query branch.
		int registrosModificados = 0;
		//Operaciones distintas de SELECT
		if (
			((query.toUpperCase().indexOf("SELECT") == -1) && (query.toUpperCase().indexOf("CALL") == -1)) || 
			(query.toUpperCase().matches("(?s).*\\bDELETE\\b.*")) || 
			(query.toUpperCase().matches("(?s).*\\bUPDATE\\b.*")) || 
			(query.toUpperCase().matches("(?s).*\\bINSERT\\b.*"))
			){
	
			try {
				boolean b;
				// executeUpdate is used only when the configured SQL itself contains one of those
				// words; otherwise execute() runs it and b reports whether a result set was
				// produced, the row count then staying at 0.
				if ((propiedades.getJDBC().toUpperCase().matches("(?s).*\\bINSERT\\b.*")) || 
					(propiedades.getJDBC().toUpperCase().matches("(?s).*\\bUPDATE\\b.*")) ||
					(propiedades.getJDBC().toUpperCase().matches("(?s).*\\bDELETE\\b.*"))){
					registrosModificados = ps.executeUpdate();
					b = false;
				} else {
					b = ps.execute();
				}
				 
				boolean esMonitor = false;
				if (propiedades.getNombreFicheroXML() != null){
		
					// Monitor mode lays the outcome out as a one-cell table row holding either the
					// modified-row count or a generic done message, and nodoDatos then points into
					// that table.
					if (propiedades.getNombreFicheroXML().equals("DruidaMonitor")) {
						esMonitor = true;
		
						//.. Creamos una cabecera
		
		
		
						Object elementoTabla = _creaElemento(documentobase,"TABLA",null);
						elementoTabla = _setAttribute(elementoTabla,"nombre","tablaSQL");
						//..Creamos una tabla sin borde
						elementoTabla = _setAttribute(elementoTabla,"border","0");
						elementoTabla = _setAttribute(elementoTabla, "width", "100%");
		
						CamposSalida = new Vector();
						Object html = _creaElemento(documentobase,"TR",null);
						nodoDatos =_appendChild(elementoTabla,html,null);
						Object body = html;
						Object td = _creaElemento(documentobase,"TD",null);
						String estilo = "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000";
						td = _setAttribute(td,"bgcolor","#F5DFC2");
						td = _setAttribute(td,"style",estilo);
										html = _appendChild(html,td,null);
						body = td;
						Object celda = null;
						if (!b) {
							celda = _creaTextNode(documentobase, "Se han modificado " + registrosModificados + " registros");
						} else {	
							celda = _creaTextNode(documentobase, "Operaci\u00F3n realizada");
						}
						body = _appendChild(body, celda, null);
					}
					
				}
				//1-Realizamos la asignaci\u00F3n a la etiqueta del n\u00FAmero de filas afectadas
				HashMap map = new HashMap();
				map.put("NOMBRE", "NUMERO_REGISTROS");
				map.put("TIPO", "INTEGER");
				elementoHijos = _creaElementoCampo (propiedades, documentobase, "CAMPO", "", map, nodoDatos, Integer.toString(registrosModificados));
				if (!esMonitor) {
					nodoDatos = _appendChild(nodoDatos,elementoHijos,null);
				}
				
				// The first statement is closed and the BLOB SQL is prepared. Its placeholders are
				// filled only from STRING inputs at the same positions, so other types there stay
				// unbound. The file to upload is named by the BLOB input's value, and with several
				// BLOB inputs the last one's file is used.
				if (propiedades.getBLOB() != null) {
					ps.close();
					ps = connection.prepareStatement(propiedades.getBLOB());
					StringTokenizer tok2  = new StringTokenizer(propiedades.getBLOB(),"?");
				    nNumeroParametros = tok2.countTokens()-1;
				    if (propiedades.getBLOB().endsWith("?")) nNumeroParametros++;
				    int c = 0;
				    String strFichero = null;
				    for (int i = 0; i < nNumeroParametros; i++){  
				    	Object valorEntrada = vCamposEntrada.elementAt(i);
						druidaCampo = (DruidaCampo)CamposEntrada.elementAt(i);
						if (druidaCampo.getTipo().equals("STRING")){
							ps.setString(i + 1,(String)valorEntrada);
						} else if (druidaCampo.getTipo().equals("BLOB")){
							c = i;
						}
				    }
				    if (strFichero == null) {
				    	int numeroEntradas = CamposEntrada.size(); 
					    for (int i = 0; i < numeroEntradas; i++){  
					    	Object valorEntrada = vCamposEntrada.elementAt(i);
							druidaCampo = (DruidaCampo)CamposEntrada.elementAt(i);
							if (druidaCampo.getTipo().equals("BLOB")){
								// rutaEnCarpeta confines the file name to the TMP/UPLOAD folder,
								// throwing when it resolves outside it.
								strFichero = rutaEnCarpeta(Contexto.getPropiedad("TMP","UPLOAD"), (String)valorEntrada);					
							}
					    }
				    }
				    // Only column 1 of the first row is written; if the BLOB query returns no row
				    // nothing is written.
				    ResultSet rs = ps.executeQuery();
				    
				    if (rs.next()) {
					    setBLOB(rs.getBlob(1), strFichero);
				    }
				    rs.close();
				}
				// Commits when the connection is being closed or the call is not transactional;
				// otherwise the commit is left to the surrounding transaction.
				if ((bCerrarConexion) || (!blnTransaccional)){
					connection.commit();
				}
			} catch (java.sql.SQLException ex) {
				// The outer handler also rolls back and releases the connection after this
				// rethrow.
				connection.rollback();
				throw ex;
			}
		} else { //Operaciones tipo SELECT
			
		ResultSet rs = null;
		rs = ps.executeQuery();
		boolean esMonitor = false;
	
	
		// In monitor mode the declared output fields are discarded and rebuilt from the result
		// set: one field per column, named by its label, plus a header row of styled TD cells
		// holding those labels.
		if (propiedades.getNombreFicheroXML() != null){
			if (propiedades.getNombreFicheroXML().equals("DruidaMonitor")) {
				esMonitor = true;
	
				//..Creamos una cabecera
	
	
	
				Object elementoTabla = _creaElemento(documentobase,"TABLA",null);
				//..a\u00F1adimos el atributo nombre
				elementoTabla = _setAttribute(elementoTabla,"nombre","tablaSQL");
				elementoTabla = _setAttribute(elementoTabla,"border","0");
				elementoTabla = _setAttribute(elementoTabla, "width", "100%");
	
				ResultSetMetaData rsmd_ = rs.getMetaData();
				int longitud = rsmd_.getColumnCount();
				CamposSalida = new Vector();
	
				Object html = _creaElemento(documentobase,"TR",null);
				nodoDatos =_appendChild(elementoTabla,html,null);
				Object body = html;
				for (int cont=0; cont<longitud; cont++) {
					String columna = rsmd_.getColumnLabel(cont+1);
					DruidaCampo dc = new DruidaCampo();
					dc.setNombre(columna);
					Object celda = _setAttribute(_setAttribute(_creaElemento(documentobase,"TD", null),"bgcolor","#FFAD42"),"style","font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle");
					body = _appendChild(body,celda,null);
					celda = _appendChild(celda,_creaTextNode(documentobase, columna),null);
					// The codes are the java.sql.Types values the inline comments name; DATE
					// columns become FECHA, and any other code, e.g. Types.VARCHAR (12) or
					// Types.NUMERIC (2), becomes STRING.
					switch (rsmd_.getColumnType(cont+1)) {
						case 4  : dc.setTipo("INTEGER"); break;//INTEGER
						case 6  : dc.setTipo("FLOAT"); break;//FLOAT
						case 8  : dc.setTipo("DOUBLE"); break;//DOUBLE
						case 91 : dc.setTipo("FECHA"); break; //DATE
						case 93 : dc.setTipo("TIMESTAMP"); break; //TIMESTAMP
						case 2004: dc.setTipo("FICHERO"); break; //BLOB
						case 2005: dc.setTipo("CLOB"); break; 
						default : dc.setTipo("STRING"); break;
					}
					CamposSalida.addElement(dc);
					celda = null;
				}
				longitudCamposSalida = CamposSalida.size();
			}
		}
	
		// The first trama condition, parsed as an int, caps the rows emitted per call; -1 means no
		// cap, and a non-numeric value throws NumberFormatException.
		int nMarcaLongitudTotal = -1;
		boolean seguir = true; //si estamos dentro del rango de los registros solicitados...
		hayMas = true;	
	
		if ((propiedades.getCondicionesTrama() != null)&&(propiedades.getCondicionesTrama().size() > 0)){
			String intervalo = (String)propiedades.getCondicionesTrama().elementAt(0);
			nMarcaLongitudTotal = Integer.parseInt(intervalo);
		}
		int cont = 0;
			// next() runs and cont is incremented before the cap check. With a cap of 3, rows 1 to
			// 3 are emitted, seguir turns false on the third, and one extra next() further down
			// only probes whether a fourth row exists, leaving it unread.
			while ((hayMas) && (seguir)){
				// Per-row cache of resolved values by field name, so a column used by several
				// output fields is read once and DOMManager.obtenCondicion can test values already
				// read in this row.
				HashMap hashMap = new HashMap(); //almacenaremos los campos para concatenar			
				hayMas = rs.next();
				cont++;
				if ((nMarcaLongitudTotal != -1) && (nMarcaLongitudTotal == cont)){
					seguir = false;		
				}
		
				if (hayMas){
					// Each row starts with check="N"; in monitor mode a bare TR replaces it,
					// losing that attribute.
					Object nuevoNodoHijos = _creaElemento(documentobase,"ROW",propiedades.getNombreObjetoRoot());
					nuevoNodoHijos = _setAttribute(nuevoNodoHijos,"check","N");
					if (esMonitor) {
						nuevoNodoHijos = _creaElemento(documentobase,"TR",null);
					}
					nodoDatos = _appendChild(nodoDatos,nuevoNodoHijos,null);
					int indiceCampoSalida = 0;
					for (indiceCampoSalida = 0;indiceCampoSalida < longitudCamposSalida;indiceCampoSalida++){
						int col = indiceCampoSalida + 1;
						DruidaCampo salida = new DruidaCampo();
						salida = (DruidaCampo)CamposSalida.elementAt(indiceCampoSalida);
						String vCampo = "";
						// The condition is evaluated against values cached so far in this row, so
						// only fields placed earlier are visible to it. Its outcome selects the
						// true or the false sub-field list, each sub-field becoming a CAMPO child
						// of the row.
						if (salida.getTipo().equals("CONDICION")){
									
							if (DOMManager.obtenCondicion(salida,hashMap, httprequest)){
								//escribimos el campo.getCampoTrue
								Vector vCampoTrue = new Vector();
								vCampoTrue = salida.getListaCamposTrue();
								int longitud = vCampoTrue.size();
	
								for (int i = 0;i < longitud;i++){
									DruidaCampo campo2 = (DruidaCampo)vCampoTrue.elementAt(i);
									String valor = "";
									// Value lookup order, shared by every field kind: the row
									// cache, then the literal value, then the column of that name,
									// and for FICHERO the BLOB column dumped to a file.
									if (hashMap.get(campo2.getNombre()) != null) {  
										valor = (String)hashMap.get(campo2.getNombre());
									} else {
										if (campo2.getLiteral()) {
											valor = campo2.getValorLiteral();
										} else if (!campo2.getTipo().equals("FICHERO")) {
											// This branch reads the column with
											// getObject().toString(), whereas the false branch and
											// the other field kinds use getString(), so dates or
											// numbers may render differently here.
											Object objeto = rs.getObject(campo2.getNombre());
											valor = objeto != null ? objeto.toString() : null;
										} else if (campo2.getTipo().equals("FICHERO")) {
											// The BLOB is copied in 1024-byte chunks to a file in
											// TMP.UPLOAD named after the field with '_' replaced
											// by 'p'. Field DOC_PDF gives file DOCpPDF and value
											// "ficheroDOCpPDF", and each row overwrites the same
											// file. A null BLOB gives "".
											Blob b = rs.getBlob(campo2.getNombre());
											//GUARDA EN TMP.UPLOAD un fichero con el nombre del campo
											if (b != null) {
												InputStream is = b.getBinaryStream();
												FileOutputStream os = new FileOutputStream(new File(Contexto.getPropiedad("TMP.UPLOAD")+"/"+campo2.getNombre().replace('_', 'p')));
												int bytesRead = 0;
												int bufferSize=1024;
												byte[] buffer = new byte[bufferSize];
												
												 while ((bytesRead = is.read(buffer, 0, bufferSize)) != -1) {
													 if(bytesRead > 0){
													 	os.write(buffer, 0, bytesRead);
												   	}
												 }
												 os.close();
												 is.close();
												 valor = "fichero"+campo2.getNombre().replace('_', 'p');
											} else {
												valor="";
											}
										}
										if (valor == null) valor = "";
										if (valor == null) valor = "";
										hashMap.put(campo2.getNombre(),valor);
									}
									if (valor == null) valor = "";
									String formato = DOMManager.obtenFormato(campo2,valor);
									// In the true branch the row ID becomes the fixed text
									// "sSalidaT" when this is the first sub-field of the first
									// output field and is not FICHERO; the false branch uses the
									// formatted value instead.
									if ((i == 0)&&(indiceCampoSalida == 0)&&(!campo2.getTipo().equals("FICHERO"))){
										//si es el subcampo nr.0 y el campo nr.0	
										nuevoNodoHijos = _setAttribute(nuevoNodoHijos,"ID","sSalidaT"); //cuando es condicion
									}
									
									// Attributes passed to _creaElementoCampo: field name and
									// type, plus the separator only when one is defined.
									HashMap map = new HashMap();
									map.put("NOMBRE", campo2.getNombre());
									map.put("TIPO", campo2.getTipo());
									if (campo2.getSeparador() != null) {
										map.put("SEPARADOR", campo2.getSeparador());
									}
									elementoHijos = _creaElementoCampo (propiedades, documentobase, "CAMPO", campo2.getNombreObjeto(), map, nuevoNodoHijos, formato);
									// In monitor mode a styled TD cell is appended in place of the
									// CAMPO element.
									if (esMonitor) {
										elementoHijos = _creaElemento(documentobase,"TD",null);
										String estilo = "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000";
										elementoHijos = _setAttribute(elementoHijos,"bgcolor","#F5DFC2");
										elementoHijos = _setAttribute(elementoHijos,"style",estilo);
									}
									nuevoNodoHijos = _appendChild(nuevoNodoHijos,elementoHijos,null);
								}												
							} else { 
								//escribimos el campo.getCampoFalse
								Vector vCampoTrue = new Vector();
								vCampoTrue = salida.getListaCamposFalse();
								int longitud = vCampoTrue.size();
								vCampo = "";
								for (int i2 = 0;i2 < longitud;i2++){
									DruidaCampo campo2 = (DruidaCampo)vCampoTrue.elementAt(i2);
									String valor = "";
									if (hashMap.get(campo2.getNombre()) != null) {  
										valor = (String)hashMap.get(campo2.getNombre());
									} else {
										if (campo2.getLiteral()) {
											valor = campo2.getValorLiteral();
										} else if (!campo2.getTipo().equals("FICHERO")) {
											valor = rs.getString(campo2.getNombre());
										} else if (campo2.getTipo().equals("FICHERO")) {
											Blob b = rs.getBlob(campo2.getNombre());
											//GUARDA EN TMP.UPLOAD un fichero con el nombre del campo
											if (b != null) {
												InputStream is = b.getBinaryStream();
												FileOutputStream os = new FileOutputStream(new File(Contexto.getPropiedad("TMP.UPLOAD")+"/"+campo2.getNombre().replace('_', 'p')));
												int bytesRead = 0;
												int bufferSize=1024;
												byte[] buffer = new byte[bufferSize];
												
												 while ((bytesRead = is.read(buffer, 0, bufferSize)) != -1) {
													 if(bytesRead > 0){
													 	os.write(buffer, 0, bytesRead);
												   	}
												 }
												 os.close();
												 is.close();
												 valor = "fichero"+campo2.getNombre().replace('_', 'p');
											} else {
												valor="";
											}
										}
										if (valor == null) valor = "";
										hashMap.put(campo2.getNombre(),valor);
									}
									if (valor == null) valor = "";
									String formato = DOMManager.obtenFormato(campo2,valor);
									if ((i2 == 0)&&(indiceCampoSalida == 0)&&(!campo2.getTipo().equals("FICHERO"))){
										//si es el subcampo nr.0 y el campo nr.0	
										nuevoNodoHijos = _setAttribute(nuevoNodoHijos,"ID",formato); //cuando es condicion
									}
			
									HashMap map = new HashMap();
									map.put("NOMBRE", campo2.getNombre());
									map.put("TIPO", campo2.getTipo());
									if (campo2.getSeparador() != null) {
										map.put("SEPARADOR", campo2.getSeparador());
									}
									elementoHijos = _creaElementoCampo (propiedades, documentobase, "CAMPO", campo2.getNombreObjeto(), map, nuevoNodoHijos, formato);
									if (esMonitor) {
										elementoHijos = _creaElemento(documentobase,"TD",null);
										String estilo = "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000";
										elementoHijos = _setAttribute(elementoHijos,"bgcolor","#F5DFC2");
										elementoHijos = _setAttribute(elementoHijos,"style",estilo);
									}
									nuevoNodoHijos = _appendChild(nuevoNodoHijos,elementoHijos,null);
								}
							}
						} else {
						// Sub-field values are formatted and joined with no separator; for
						// example, "A1" and "07" give "A107". vCampo starts empty for each output
						// field, and the concatenated text is later formatted again as the field's
						// own value.
						if (salida.getTipo().equals("CONCATENAR")){ //Concatenar
				
							Vector vCampoTrue = new Vector();
							vCampoTrue = salida.getListaCampos();
							int longitud = vCampoTrue.size();
							for (int i = 0;i < longitud;i++){
								DruidaCampo campo2 = (DruidaCampo)vCampoTrue.elementAt(i);
								String valor = "";
								if (hashMap.get(campo2.getNombre()) != null) {  
									valor = (String)hashMap.get(campo2.getNombre());
								} else {
									if (campo2.getLiteral()) {
										valor = campo2.getValorLiteral();
									} else if (!campo2.getTipo().equals("FICHERO")) {
										valor = rs.getString(campo2.getNombre());
									} else if (campo2.getTipo().equals("FICHERO")) {
										Blob b = rs.getBlob(campo2.getNombre());
										//GUARDA EN TMP.UPLOAD un fichero con el nombre del campo
										if (b != null) {
											InputStream is = b.getBinaryStream();
											FileOutputStream os = new FileOutputStream(new File(Contexto.getPropiedad("TMP.UPLOAD")+"/"+campo2.getNombre().replace('_', 'p')));
											int bytesRead = 0;
											int bufferSize=1024;
											byte[] buffer = new byte[bufferSize];
											
											 while ((bytesRead = is.read(buffer, 0, bufferSize)) != -1) {
												 if(bytesRead > 0){
												 	os.write(buffer, 0, bytesRead);
											   	}
											 }
											 os.close();
											 is.close();
											 valor = "fichero"+campo2.getNombre().replace('_', 'p');
										} else {
											valor="";
										}
									}
									if (valor == null) valor = "";
									hashMap.put(campo2.getNombre(),valor);
								}
								if (valor == null) valor = "";
								String formato = DOMManager.obtenFormato(campo2,valor);
								vCampo = vCampo + formato;
								
							}									
							//.. Asignamos a cada registro una etiqueta ID con el valor concatenado
							if (indiceCampoSalida == 0){
								//si es el campo nr.0	
								nuevoNodoHijos = _setAttribute(nuevoNodoHijos,"ID",vCampo); 
							}
						} else { //INICIO TIPOS != CONCATENAR		
						    // Plain fields follow the same cache, literal, column and FICHERO
						    // lookup, caching the result under the field's own name.
						    if (hashMap.get(salida.getNombre()) != null) {  
								vCampo = (String)hashMap.get(salida.getNombre());
							} else {
								if (salida.getLiteral()) {
									vCampo = salida.getValorLiteral();
								} else if (!salida.getTipo().equals("FICHERO")) {
									vCampo = rs.getString(salida.getNombre());
								} else if (salida.getTipo().equals("FICHERO")) {
									Blob b = rs.getBlob(salida.getNombre());
									//GUARDA EN TMP.UPLOAD un fichero con el nombre del campo
									if (b != null) {
										InputStream is = b.getBinaryStream();
										FileOutputStream os = new FileOutputStream(new File(Contexto.getPropiedad("TMP.UPLOAD")+"/"+salida.getNombre().replace('_', 'p')));
										int bytesRead = 0;
										int bufferSize=1024;
										byte[] buffer = new byte[bufferSize];
										 while ((bytesRead = is.read(buffer, 0, bufferSize)) != -1) {
											 if(bytesRead > 0){
											 	os.write(buffer, 0, bytesRead);
										   	}
										 }
										 os.close();
										 is.close();
										 vCampo = "fichero"+salida.getNombre().replace('_','p');
									} else {
										vCampo="";
									}
								}
								if (vCampo == null) vCampo = "";
								hashMap.put(salida.getNombre(),vCampo);
							}
							if (vCampo == null) vCampo = "";
						}	//FIN TIPOS != CONCATENAR
						// The first output field, unless it is FICHERO, supplies the row's ID
						// attribute from its formatted value.
						String formato = DOMManager.obtenFormato(salida,vCampo);
						if ((indiceCampoSalida == 0)&&(!salida.getTipo().equals("FICHERO"))){
							//si es el campo nr.0	
							nuevoNodoHijos = _setAttribute(nuevoNodoHijos,"ID",formato);
						}
						
						HashMap map = new HashMap();
						map.put("NOMBRE", salida.getNombre());
						map.put("TIPO", salida.getTipo());
						if (salida.getSeparador() != null) {
							map.put("SEPARADOR", salida.getSeparador());
						}
						elementoHijos = _creaElementoCampo (propiedades, documentobase, "CAMPO", salida.getNombreObjeto(), map, nuevoNodoHijos, formato);
						if (esMonitor) {
							elementoHijos = _creaElemento(documentobase,"TD",null);
							String estilo = "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000";
							elementoHijos = _setAttribute(elementoHijos,"bgcolor","#F5DFC2");
							elementoHijos = _setAttribute(elementoHijos,"style",estilo);
						}
						nuevoNodoHijos = _appendChild(nuevoNodoHijos,elementoHijos,null);
						}
						elementoHijos = null;
					} 
					//MARCA LONGITUD TOTAL
					if (nMarcaLongitudTotal != -1){
						CamposTrama = propiedades.getCamposTrama();
						int c = CamposTrama.size();
						for (int i = 0;i < c;i++){
							DruidaCampo campo2 = (DruidaCampo)CamposTrama.elementAt(i);
							String valor = "";
							valor = (String)hashMap.get(campo2.getValorTrama());
							campo2.setValorCondicion(valor);
							CamposTrama.setElementAt(campo2,i); 
						}
					}
					// Runs only once the cap is reached, to tell callers through hayMas whether
					// another page exists.
					if ((!seguir) && (hayMas)){
						//DETECTA SI QUEDAN REGISTROS PARA CONSULTAR NUEVAMENTE
						hayMas = rs.next();
					}
					// One line break is written to the generated file per emitted row.
					if (propiedades.getGeneraFichero() != null){
						generaFinLinea (propiedades);
					}
	
				}
			}
		}		
	}
    // On the BLOB path ps is the second statement; the first was closed when it was replaced.
    if (ps != null) ps.close();
    sfconex.close(connection,propiedades.getPool());
    return nodoDatos;
    
	} catch (Exception ex){
		
		// Rollback errors are swallowed so that the original exception is the one rethrown, after
		// the connection goes back to the pool.
		if (connection != null){
            try {
                connection.rollback();
            } catch (Exception exrollback){}
            
			sfconex.close(connection,propiedades.getPool());
		}		
		throw ex;
	}	
}
/**
 * Reopens the generated file in append mode on every call, adds CRLF and closes it, then marks
 * that the next item starts a new line.
 */
private void generaFinLinea(Propiedades propiedades)throws Exception{
	FileOutputStream fos = new FileOutputStream (Contexto.getPropiedad("TMP","UPLOAD")+"/"+propiedades.getGeneraFichero(),true);
	fos.write(("\r\n").getBytes());
	fos.flush();
	fos.close();
	esElPrimero = true;
}
/**
 * Returns the uncanonicalised path, after checking that its canonical form lies under the folder.
 * Appending the separator stops prefix matches on sibling folders: with folder "/tmp/up", name
 * "../up2/f" resolves to "/tmp/up2/f", which does not start with "/tmp/up/" and is rejected.
 */
private static String rutaEnCarpeta(String carpeta, String nombre) throws Exception {
	String ruta = carpeta + "/" + nombre;
	String base = new File(carpeta + "/").getCanonicalPath();
	if (!base.endsWith(File.separator)) base += File.separator;
	if (!new File(ruta).getCanonicalPath().startsWith(base)) {
		throw new Exception ("El fichero " + nombre + " no est\u00E1 en la carpeta de carga");
	}
	return ruta;
}
/**
 * Serialises each bind field as name#valorCondicion#valorTrama joined with '|', e.g.
 * "ID#42#COL_ID|F#null#COL_F", a null condition printing as "null". CamposTrama is null until
 * LanzaServicio has run.
 */
public String getIndice(){
	String resultado = "";
	int indice = 0;
	int longitudCamposTrama = CamposTrama.size();
	for (indice = 0; indice < longitudCamposTrama; indice++){
		DruidaCampo campo = (DruidaCampo)CamposTrama.elementAt(indice);
		if (resultado.length() > 0){
			resultado += "|";
		}
		resultado += campo.getNombre() + "#" + campo.getValorCondicion() + "#" + campo.getValorTrama(); 
	}
	return resultado;
}
/**
 * Returns the live vector, so a caller's changes affect later getIndice results.
 */
public Vector getVectorTramado() throws Exception{
	return CamposTrama;
}
/**
 * Only meaningful after a query call; before the first call it is true.
 */
public boolean hayMas(){
	return hayMas;
}
/**
 * getDeclaredMethod looks only at the Blob's own concrete class, so a getBinaryOutputStream that
 * is merely inherited raises NoSuchMethodException. An exception thrown inside the call is
 * unwrapped and rethrown as is.
 */
public static  void setBLOB(Blob b, String fileName) throws Exception {
        InputStream           is;
        OutputStream          os;
        Method                method;
 
        os = null;
        try{
                // getBinaryOutputStream se invoca por reflexi\u00F3n sobre la clase concreta del BLOB
                method = b.getClass ().getDeclaredMethod ("getBinaryOutputStream");
                os     = (OutputStream) method.invoke (b);
        }catch (InvocationTargetException ite){
                throw (Exception) ite.getTargetException ();
        }catch (IllegalAccessException iae){
                throw iae;
        }catch (IllegalArgumentException iae){
                throw iae;
        }
 
        File f = new File(fileName);
        is = new FileInputStream (f);
        // Copies the file into the BLOB stream in 4048-byte chunks until end of file, then closes
        // both streams.
        byte[] buffer = new byte[ 4048 ];
        int read=0;
       
        while( (read=is.read( buffer)) != -1){
            os.write(buffer, 0, read);
            }
        is.close();
        os.close();
}
}
