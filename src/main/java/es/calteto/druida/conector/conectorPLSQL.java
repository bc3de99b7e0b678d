/*
 * Calls an Oracle stored procedure over JDBC and turns what it returns into a result tree of
 * ROWSET, ROW and CAMPO nodes, built through the inherited _creaElemento, _appendChild and
 * _setAttribute helpers. LanzaServicio binds one placeholder per input field, executes, reads the
 * OUT parameters and then walks a returned cursor. It can repeat the call in passes ("tramas"),
 * feeding values read in one pass into the inputs of the next, until a configured field returns a
 * configured value or the pass limit is reached. The pass state (CamposTrama, hayMas, the stop
 * pair) lives in instance fields, so getIndice, getVectorTramado and hayMas are meant to be read
 * after LanzaServicio has run.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaConectorException;
import es.calteto.druida.dom.DOMManager;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;

import org.w3c.dom.Document;

/**
 * Contiene todos los métodos necesarios para acceder y realizar una llamada a un proced. almacenado.
 */
public class conectorPLSQL extends DruidaGestorConector {

	/**
	 * Procedure name put between "{call " and the parameter list; taken from the properties on
	 * each call.
	 */
	private String NombreServicio = "";

	/**
	 * Input field descriptors from the properties, one per '?' in the call. Their order fixes both
	 * the bind position and the OUT read order.
	 */
	private Vector CamposEntrada;

	/**
	 * Descriptors of the cursor columns, used row by row to build the CAMPO children of each ROW.
	 */
	private Vector CamposSalida;

	private Vector Total;

	/**
	 * Trama fields: an entry whose name matches an input field supplies that input's value through
	 * getValorCondicion, and an entry whose getValorTrama names a returned field receives that
	 * field's value after the call.
	 */
	private Vector CamposTrama;

	/**
	 * Stop pair from the properties: element 0 is the field name and element 1 the value that ends
	 * the passes. An empty list means a single pass.
	 */
	private Vector CondicionesTrama;

	private Vector CamposTramaValor;

	/**
	 * Name of the OUT field checked against valorFinal after each execute.
	 */
	private String campoFinal;

	/**
	 * Text that campoFinal must return, compared with equals on the already converted string, to
	 * stop the passes.
	 */
	private String valorFinal;

	/**
	 * True only during the first pass. From the second pass on, inputs are taken from the trama
	 * values.
	 */
	private boolean esPrimera = true;

	/**
	 * Starts true and is only ever set false in this class. After a call it is still true only
	 * when the pass limit, not the stop condition or an empty stop list, ended the loop; hayMas()
	 * reports it.
	 */
	private boolean hayMas = true;

	/**
	 * Set when the caller passes its own trama vector. Trama substitution then also applies to the
	 * first pass.
	 */
	private boolean esPaginador = false;

	/**
	 * Name of the OUT field treated as the procedure's error code instead of as data.
	 */
	private String strCampCodErr = null;

	/**
	 * Name of the OUT field holding the error message; used in getIndice and in the error text
	 * when the message cannot be read.
	 */
	private String strCampDescErr = null;

	private String strSeparadorItem = null;

	private boolean esElPrimero = true;

	/**
	 * Lanza el servicio que debe estar especificado en el propiedades de la clase, devolviendo el elemento raíz
	 * del resultado.
	 */
	public Object LanzaServicio(Propiedades propiedades, Vector CamposEntrada,

	Document documento, Vector CamposTrama, String usuario,

	boolean transaccionAnteriorAbierta, boolean cerrarTransaccionFinal,

	HttpServletRequest req) throws Exception {

		Connection conexion = null;

		CallableStatement sprocAbierto = null;

		ResultSet rsAbierto = null;

		// With object output the helpers are switched to type 1 before any node is created, so the
		// root and every later node come out in that form.
		if (propiedades.getGeneraObjetos())

			// En caso de generar el resultado en un objeto especificaremos que esto
			// es así con _setTipoDatoSalida
			_setTipoDatoSalida((short) 1);

		// Establecer los nombres del objeto donde se guarda el código de error y el
		// mensaje. Si no se pasa nada en las propiedades, se toman los de por defecto
		strCampCodErr = propiedades.getCodErrorConector() == null ? "DRUIDAERRORNUM"

		: propiedades.getCodErrorConector();

		// As with the code field, a null property falls back to a fixed default name.
		strCampDescErr = propiedades.getDescErrorConector() == null ? "DRUIDAERRORMSG"

		: propiedades.getDescErrorConector();

		String sentencia;

		int contadorEntrada;

		HashMap valoresSalida = new HashMap();

		int posicion;

		Object elementoRaiz = null;

		Object variosResult = null;

		// Obtienen el elemento raiz
		elementoRaiz = _creaElementoRaiz(documento,

		"ROWSET",

		propiedades.getNombreObjetoRoot());

		// Any version other than 1.0 wraps the ROWSET in a ROWSET2 node. OUT fields are then
		// attached to ROWSET2 and cursor rows to ROWSET, and ROWSET2 is what the method returns
		// unless objects are generated.
		if (propiedades.getVersion() != 1.0) {

			// Elemento ROWSET2, del que cuelga el ROWSET

			variosResult = _creaElemento(documento,

			"ROWSET2",

			propiedades.getNombreObjetoRoot());

			variosResult = _appendChild(variosResult, elementoRaiz, null);

		}

		// En caso de querer implementar un paginador con trama

		// se lo rellenamos al Vector de campos

		if (CamposTrama != null) {

			esPaginador = true;

			this.CamposTrama = new Vector();

			// The field now refers to the caller's vector itself, so the valorCondicion values set
			// during the passes are visible to the caller through the same DruidaCampo objects.
			this.CamposTrama = CamposTrama;

			// Development trace marks are built only when the hot-trace flag is on. They read
			// state and are not part of the result.
			if (Contexto.getTrazasEnCalienteDesa()) {

				Marca marca = new Marca(new Date(), "", null, "", "SR",

						"conectroPLSQL", "I", "-",

						"S",

						"CamposTrama=" + this.CamposTrama);

				marca.setTipoTraza("DES");

				Marcador.addMarca(marca);

			}

		} else {

			this.CamposTrama = new Vector();

			// With no caller vector, the trama definition comes from the properties, and the
			// method keeps working on the vector those properties return.
			this.CamposTrama = propiedades.getCamposTrama();

			if (Contexto.getTrazasEnCalienteDesa()) {

				Marca marca = new Marca(new Date(), "", null, "", "SR",

						"conectroPLSQL", "I", "-",

						"S",

						"CamposTrama2=" + this.CamposTrama);

				marca.setTipoTraza("DES");

				Marcador.addMarca(marca);

			}

		}

		try {

			this.NombreServicio = propiedades.getNombreServicio();

			this.CamposEntrada = new Vector();

			// The properties list describes the parameters. The values to bind come from the
			// method's CamposEntrada argument, which shadows this field inside the method.
			this.CamposEntrada = propiedades.getCamposEntrada();

			this.CamposSalida = new Vector();

			this.CamposSalida = propiedades.getCamposSalida();

			this.CamposTramaValor = new Vector();

			this.CamposTramaValor = propiedades.getCamposTrama();

			if (Contexto.getTrazasEnCalienteDesa()) {

				Marca marca = new Marca(new Date(), "", null, "", "SR",

						"conectroPLSQL", "I", "-",

						"S",

						"CamposTramaValor=" + this.CamposTramaValor);

				marca.setTipoTraza("DES");

				Marcador.addMarca(marca);

			}

			this.CondicionesTrama = new Vector();

			// Read with size() on every pass, so the properties must return a non-null vector
			// here.
			this.CondicionesTrama = propiedades.getCondicionesTrama();

			if (Contexto.getTrazasEnCalienteDesa()) {

				Marca marca = new Marca(new Date(), "", null, "", "SR",

						"conectroPLSQL", "I", "-",

						"S",

						"CondicionesTrama=" + this.CondicionesTrama);

				marca.setTipoTraza("DES");

				Marcador.addMarca(marca);

			}

			int numeroTramas = propiedades.getNumeroTramas();

			// Zero means no configured limit and is replaced by a cap of 10000 passes.
			if (numeroTramas == 0)

				numeroTramas = 10000;

			// A non-empty stop list needs at least two elements; with one, elementAt(1) throws and
			// the call fails before any connection is taken.
			if (CondicionesTrama.size() > 0) {

				this.campoFinal = (String) CondicionesTrama.elementAt(0);

				this.valorFinal = (String) CondicionesTrama.elementAt(1);

				if (Contexto.getTrazasEnCalienteDesa()) {

					Marca marca = new Marca(new Date(), "", null, "", "SR",

							"conectroPLSQL", "I", "-",

							"S",

							"Las CondicionesTrama son " + this.campoFinal + " con valor " + this.valorFinal);

					marca.setTipoTraza("DES");

					Marcador.addMarca(marca);

				}

			}

			Vector OUTExtras = new Vector();

			// For three input fields and a procedure named PKG.PROC, the loop below yields "{call
			// PKG.PROC (?,?,?)}". OUT and CURSOR fields get a placeholder too.
			sentencia = "{call " + this.NombreServicio + " (";

			int tamEntrada = this.CamposEntrada.size();

			int tamSalida = this.CamposSalida.size();

			for (int i = 0; i < tamEntrada; i++) {

				if (i > 0)

					sentencia += ",";

				sentencia += "?";

			}

			sentencia += ")}";

			boolean hayCursor = false;

			int contTramas = 0;

			// One connection serves every pass. It is returned to the pool after the loop, or in
			// the catch blocks on failure.
			conexion = sfconex.get(propiedades.getPool(), usuario,

			transaccionAnteriorAbierta, cerrarTransaccionFinal,

			this.NombreServicio);

			// Each pass is one full execute: bind, run, read OUT values, walk the cursor, and
			// commit.
			while (hayMas && contTramas < numeroTramas) {

				// OUTExtras is recreated per pass, so only the OUT registrations of this pass
				// are read after each execute.
				OUTExtras = new Vector();

				valoresSalida = new HashMap();

				// Without a stop condition the flag drops here, so the loop ends after this first
				// pass.
				if (CondicionesTrama.size() == 0)

					hayMas = false;

				contTramas++;

				if (contTramas > 1)

					esPrimera = false;

				else

					esPrimera = true;

				// A new statement is prepared on each pass, and sprocAbierto keeps the latest so
				// the catch blocks can close it.
				CallableStatement SPROC = conexion.prepareCall(sentencia);

				sprocAbierto = SPROC;

				if (SPROC == null)

					throw new java.lang.Exception("El pool de conexiones no ha devuelto una conexión válida");

				DruidaCampo CampoActual = new DruidaCampo();

				ResultSet rs = null;

				Vector parametro = null;

				int posCursor = 0;

				int numTrama = 0;

				// Every IN, CURSOR and OUT entry binds at i + 1.
				for (int i = 0; i < tamEntrada; i++) {

					posicion = i + 1;

					CampoActual = new DruidaCampo();

					// The descriptor supplies name, type and direction. The value comes from the
					// same position in the caller's vector, so both vectors must line up index by
					// index.
					CampoActual = (DruidaCampo) this.CamposEntrada.elementAt(i);

					Object valorDato = new Object();

					// OUT fields keep a plain Object here because they register an out parameter
					// and bind no value.
					if (!CampoActual.getOUT()) {

						valorDato = CamposEntrada.elementAt(i);

					}

					if (Contexto.getTrazasEnCalienteDesa()) {

						Marca marca = new Marca(new Date(), "", null, "",

								"SR", "conectroPLSQL", "I", "-",

								"S",

								"esPrimera=" + esPrimera);

						marca.setTipoTraza("DES");

						Marcador.addMarca(marca);

						Marca marcaPaginador = new Marca(new Date(), "", null, "",

								"SR", "conectroPLSQL", "I", "-",

								"S",

								"esPaginador=" + esPaginador);

						marcaPaginador.setTipoTraza("DES");

						Marcador.addMarca(marcaPaginador);

					}

					// When several trama entries share the input's name, the last one with a
					// non-null valorCondicion wins. A null valorCondicion leaves the caller's
					// value in place.
					if (!esPrimera || esPaginador) {

						numTrama = this.CamposTrama.size();

						for (int j = 0; j < numTrama; j++) {

							DruidaCampo campoTrama;

							campoTrama = (DruidaCampo) this.CamposTrama.elementAt(j);

							if (campoTrama.getNombre().equals(CampoActual.getNombre())) {

								// Si la búsqueda se basa en una trama dado un valor

								if (campoTrama.getValorCondicion() != null) {

									valorDato = campoTrama.getValorCondicion();

								}

							}

						}

					}

					parametro = new Vector();

					if (Contexto.getTrazasEnCalienteDesa()) {

						Marca marca = new Marca(new Date(), "", null, "",

								"SR", "conectroPLSQL", "I", "-",

								"S",

								"Campo Actual: " + CampoActual.getNombre() + "-" + CampoActual.getTipo()

										+ "-" + CampoActual.getOUT());

						marca.setTipoTraza("DES");

						Marcador.addMarca(marca);

					}

					// Types are matched by exact, case-sensitive text. An unlisted type is neither
					// bound nor registered, and execute then fails on the unset placeholder.
					if (CampoActual.getTipo().equals(

					"STRING")) {

						if (CampoActual.getOUT()) {

							SPROC.registerOutParameter(posicion, java.sql.Types.VARCHAR);

							// Each OUT registration records its position and descriptor as a
							// two-element vector, read back in the same order after execute.
							parametro.addElement(new Integer(posicion));

							parametro.addElement(CampoActual);

							OUTExtras.addElement(parametro);

						} else {

							// A null input value is not an instance of String, so it also raises
							// the type-mismatch error.
							if (!(valorDato instanceof String))

								throw new java.lang.Exception(

								"El conector espera que al CAMPO "

								+ CampoActual.getNombre()

								+ " se le asigne un valor de tipo "

								+ CampoActual.getTipo());

							SPROC.setString(posicion, (String) valorDato);

						}

					} else if (CampoActual.getTipo().equals(

					"DATE")) {

						if (CampoActual.getOUT()) {

							SPROC.registerOutParameter(posicion, java.sql.Types.DATE);

							parametro.addElement(new Integer(posicion));

							parametro.addElement(CampoActual);

							OUTExtras.addElement(parametro);

						} else {

							try {

								// Input dates must be in dd/MM/yyyy text form. A null value fails
								// in toString, and that failure is reported as the same
								// type-mismatch error.
								SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");

								Date dato = formato.parse(valorDato.toString().trim());

								SPROC.setDate(posicion, new java.sql.Date(dato.getTime()));

							} catch (Exception e) {

								throw new java.lang.Exception(

								"El conector espera que al CAMPO "

								+ CampoActual.getNombre()

								+ " se le asigne un valor de tipo "

								+ CampoActual.getTipo());

							}

						}

					} else if (CampoActual.getTipo().equals(

					"INTEGER")) {

						if (CampoActual.getOUT()) {

							try {

								// INTEGER OUT fields are registered as SMALLINT and read back with
								// getInt. A driver error here is rethrown with the field name
								// appended.
								SPROC.registerOutParameter(posicion, java.sql.Types.SMALLINT);

							} catch (SQLException e) {

								throw new java.lang.Exception(e.getMessage() + " en el campo " + CampoActual.getNombre());

							}

							parametro.addElement(new Integer(posicion));

							parametro.addElement(CampoActual);

							OUTExtras.addElement(parametro);

						} else {

							try {

								// Parsed from the trimmed text, so " 42 " binds 42 while "12.5" or
								// an empty string raises the type-mismatch error.
								int valor = Integer.parseInt(valorDato.toString().trim());

								SPROC.setInt(posicion, valor);

							} catch (Exception e) {

								throw new java.lang.Exception(

								"El conector espera que al CAMPO "

								+ CampoActual.getNombre()

								+ " se le asigne un valor de tipo "

								+ CampoActual.getTipo());

							}

						}

					} else if (CampoActual.getTipo().equals(

					"TIMESTAMP")) {

						if (CampoActual.getOUT()) {

							SPROC.registerOutParameter(posicion, java.sql.Types.TIMESTAMP);

							parametro.addElement(new Integer(posicion));

							parametro.addElement(CampoActual);

							OUTExtras.addElement(parametro);

						} else {

							try {

								// The first format expects a fractional-second timestamp. If it
								// does not parse or parses to epoch zero, the value is parsed again
								// as dd/MM/yyyy HH:mm:ss. A value matching neither format raises the
								// type-mismatch error.
								SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

								Date dato;

								try {

									dato = formato.parse(valorDato.toString().trim());

								} catch (java.text.ParseException pe) {

									dato = new Date(0);

								}

								if (dato.getTime() == 0) {

									formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

									dato = formato.parse(valorDato.toString().trim());

								}

								SPROC.setTimestamp(posicion, new Timestamp(dato.getTime()));

							} catch (Exception e) {

								throw new java.lang.Exception(

								"El conector espera que al CAMPO "

								+ CampoActual.getNombre()

								+ " se le asigne un valor de tipo "

								+ CampoActual.getTipo());

							}

						}

					} else if (CampoActual.getTipo().equals(

					"FLOAT")) {

						if (CampoActual.getOUT()) {

							SPROC.registerOutParameter(posicion, java.sql.Types.FLOAT);

							parametro.addElement(new Integer(posicion));

							parametro.addElement(CampoActual);

							OUTExtras.addElement(parametro);

						} else {

							try {

								// Float precision applies: the text is parsed to a float before
								// binding.
								float valor = Float.parseFloat(valorDato.toString().trim());

								SPROC.setFloat(posicion, valor);

							} catch (Exception e) {

								throw new java.lang.Exception(

								"El conector espera que al CAMPO "

								+ CampoActual.getNombre()

								+ " se le asigne un valor de tipo "

								+ CampoActual.getTipo());

							}

						}

					} else if (CampoActual.getTipo().equals(

					"DOUBLE")) {

						if (CampoActual.getOUT()) {

							SPROC.registerOutParameter(posicion, java.sql.Types.DOUBLE);

							parametro.addElement(new Integer(posicion));

							parametro.addElement(CampoActual);

							OUTExtras.addElement(parametro);

						} else {

							try {

								double valor = Double.parseDouble(valorDato.toString().trim());

								SPROC.setDouble(posicion, valor);

							} catch (Exception e) {

								throw new java.lang.Exception(

								"El conector espera que al CAMPO "

								+ CampoActual.getNombre()

								+ " se le asigne un valor de tipo "

								+ CampoActual.getTipo());

							}

						}

					} else if (CampoActual.getTipo().equals(

					"BLOB")) {

						// OUTPUT BLOB

						if (CampoActual.getOUT()) {

							SPROC.registerOutParameter(posicion, java.sql.Types.BLOB);

							parametro.addElement(new Integer(posicion));

							parametro.addElement(CampoActual);

							OUTExtras.addElement(parametro);

						} else {

							// BLOB input is bound as a String; any other value type is rejected.
							if (valorDato instanceof String) {

								SPROC.setString(posicion, (String) valorDato);

							} else

								throw new java.lang.Exception(

								"El conector espera que al CAMPO "

								+ CampoActual.getNombre()

								+ " se le asigne un valor de tipo "

								+ CampoActual.getTipo());

						}

					} else if (CampoActual.getTipo().equals(

					"CLOB")) {

						// OUTPUT CLOB

						if (CampoActual.getOUT()) {

							SPROC.registerOutParameter(posicion, java.sql.Types.CLOB);

							parametro.addElement(new Integer(posicion));

							parametro.addElement(CampoActual);

							OUTExtras.addElement(parametro);

						} else {

							// CLOB input is bound as a String too, the same way as BLOB input.
							if (valorDato instanceof String) {

								SPROC.setString(posicion, (String) valorDato);

							} else

								throw new java.lang.Exception(

								"El conector espera que al CAMPO "

								+ CampoActual.getNombre()

								+ " se le asigne un valor de tipo "

								+ CampoActual.getTipo());

						}

					} else if (CampoActual.getTipo().equals(

					"FICHERO")) {

						// OUTPUT FICHERO

						if (CampoActual.getOUT()) {

							SPROC.registerOutParameter(posicion, java.sql.Types.BLOB);

							parametro.addElement(new Integer(posicion));

							parametro.addElement(CampoActual);

							OUTExtras.addElement(parametro);

						} else {

							if (valorDato instanceof String) {

								// The input value is a file name. What gets bound is the
								// TMP/UPLOAD property, then "/", then that name, so the procedure
								// receives a path and not the file's content.
								SPROC.setString(posicion,

								Contexto.getPropiedad(

										"TMP",

										"UPLOAD") + "/" + (String) valorDato);

							} else

								throw new java.lang.Exception(

								"El conector espera que al CAMPO "

								+ CampoActual.getNombre()

								+ " se le asigne un valor de tipo "

								+ CampoActual.getTipo());

						}

					} else if (CampoActual.getTipo().equals(

					"CURSOR")) {

						// If several CURSOR fields exist, posCursor keeps only the last one's
						// position, and that is the cursor walked after execute.
						hayCursor = true;

						posCursor = i + 1;

						// This registration uses the Oracle driver's cursor type, so the statement
						// must come from an Oracle JDBC connection.
						SPROC.registerOutParameter(posCursor, oracle.jdbc.OracleTypes.CURSOR);

						// For versions other than 1.0 the ROWSET root is labelled with the cursor
						// field's name as its ID attribute.
						if (propiedades.getVersion() != 1.0)

							elementoRaiz = _setAttribute(elementoRaiz,

							"ID",

							CampoActual.getNombre());

					}

					if (Contexto.getTrazasEnCalienteDesa()) {

						Marca marca = new Marca(new Date(), "", null, "",

								"SR", "conectroPLSQL", "I", "-",

								"S",

								"Es " + CampoActual.getTipo() + " de entrada y la posición es: " + posicion

										+ " con valor: " + valorDato);

						marca.setTipoTraza("DES");

						Marcador.addMarca(marca);

					}

				}

				if (Contexto.getTrazasEnCalienteDesa()) {

					Marca marca = new Marca(new Date(), "", null, "", "SR",

							"conectroPLSQL", "I", "-",

							"S",

							"Lanzando el servicio ...");

					marca.setTipoTraza("DES");

					Marcador.addMarca(marca);

				}

				SPROC.execute();

				// Only OUT fields registered in this pass are listed here. CURSOR fields are not
				// in OUTExtras; they are handled after this loop.
				int totalParametrosExtra = OUTExtras.size();

				if (totalParametrosExtra > 0) {

					int posi = 0;

					String valorSalida = "";

					for (int i = 0; i < totalParametrosExtra; i++) {

						parametro = new Vector();

						parametro = (Vector) OUTExtras.elementAt(i);

						posi = ((Integer) parametro.elementAt(0)).intValue();

						CampoActual = (DruidaCampo) parametro.elementAt(1);

						valorSalida = "";

						if (CampoActual.getTipo().equals(

						("STRING"))

						|| CampoActual.getTipo().equals(

						("TOKEN"))) {

							valorSalida = SPROC.getString(posi);

						} else if (CampoActual.getTipo().equals(

						("DATE"))) {

							Date valorDato = SPROC.getDate(posi);

							// The value is a java.sql.Date, so toString gives yyyy-mm-dd, not the
							// dd/MM/yyyy form used for input. A null date becomes "" further down.
							valorSalida = valorDato == null ? null : valorDato.toString();

						} else if (CampoActual.getTipo().equals(

						("INTEGER"))) {

							// getInt returns 0 for SQL NULL, so a null INTEGER reads as "0", which
							// the error-code check treats as success.
							Integer valorDato = new Integer(SPROC.getInt(posi));

							valorSalida = valorDato.toString();

						} else if (CampoActual.getTipo().equals(

						("TIMESTAMP"))) {

							Timestamp valorDato = SPROC.getTimestamp(posi);

							valorSalida = valorDato == null ? null : valorDato.toString();

						} else if (CampoActual.getTipo().equals(

						("FLOAT"))) {

							// Float.toString gives forms such as "3.0" or "1.0E10", which matters
							// when this value is compared with valorFinal.
							Float valorDato = new Float(SPROC.getFloat(posi));

							valorSalida = valorDato.toString();

						} else if (CampoActual.getTipo().equals(

						("DOUBLE"))) {

							Double valorDato = new Double(SPROC.getDouble(posi));

							valorSalida = valorDato.toString();

						} else if (CampoActual.getTipo().equals(

						("LONG"))) {

							Long valorDato = new Long(SPROC.getLong(posi));

							valorSalida = valorDato.toString();

						} else if (CampoActual.getTipo().equals(

						("BIGDECIMAL"))) {

							Object valorDato = SPROC.getObject(posi);

							valorSalida = valorDato.toString();

						} else if (CampoActual.getTipo().equals(

						"BLOB")) {

							// Only the string form of the driver's Blob object is kept; its
							// content is not read here.
							valorSalida = SPROC.getBlob(posi).toString();

						} else if (CampoActual.getTipo().equals(

						"CLOB")) {

							valorSalida = SPROC.getClob(posi).toString();

						} else if (CampoActual.getTipo().equals(

						"ARRAY")) {

							// Elements are joined with commas: a returned array of "A" and "B"
							// gives "A,B", an empty array gives "", and a null array leaves the
							// initial "".
							String[] arreglo = new String[0];

							String temp = "";

							ARRAY tmp = (ARRAY) SPROC.getArray(posi);

							if (tmp != null) {

								// The cast needs the SQL array's elements to come back as Strings;
								// other element types fail here.
								arreglo = (String[]) tmp.getArray();

								valorSalida = "";

								if (arreglo != null) {

									int maximo = arreglo.length;

									for (int idx = 0; idx < maximo; idx++) {

										temp = arreglo[idx];

										valorSalida += temp + ",";

									}

									if (maximo > 0)

										valorSalida = valorSalida.substring(0, valorSalida.length() - 1);

								}

							}

						} else if (CampoActual.getTipo().equals(

						"FICHERO")) {

							// The blob is fetched twice, once for the null test and once for the
							// copy.
							if (SPROC.getBlob(posi) == null) {

								valorSalida = "";

							} else {

								Blob blob = SPROC.getBlob(posi);

								if (blob != null) {

									// Get the binary stream

									InputStream instream = blob.getBinaryStream();

									// Write content from the binary stream to another stream

									FileOutputStream fos = new FileOutputStream(

									new File(

									Contexto.getPropiedad("TMP.UPLOAD")

									+ "/"

									+ CampoActual.getNombre().replace(

											'_',

											'p')));

									// Copies in 1024-byte chunks until read returns -1. A
									// zero-length read writes nothing and the loop keeps reading.
									int chunksize = 1024;

									byte[] buffer = new byte[chunksize];

									while (true) {

										int byteread = instream.read(buffer, 0, chunksize);

										if (byteread == -1)

											break;

										if (byteread > 0)

											fos.write(buffer, 0, byteread);

									}

									fos.close();

									instream.close();

									valorSalida = "fichero"

									+ CampoActual.getNombre().replace(

											'_',

											'p');

								} else {

									valorSalida = "";

								}

							}

						}

						// Every null read is turned into "" so the comparisons and the node text
						// below never see null.
						if (valorSalida == null)

							valorSalida = "";

						// The error-code field is never emitted as a CAMPO and never feeds the
						// trama. It goes to the error branch.
						if (!CampoActual.getNombre().equals(strCampCodErr)) {

							// The stop condition compares the formatted-before value as text.
							// valorFinal must match the exact string produced above, for example
							// "0", not "0.0", for a FLOAT. On that last pass the OUT fields are read
							// again from the first, so those listed before CAMPO_FINAL are added too.
							if (hayMas && CampoActual.getNombre().equals(

							this.campoFinal)

									&& valorSalida.equals(this.valorFinal)) {

								hayMas = false;

								if (contTramas < numeroTramas) {

									// Setting i to -1 makes the for loop's increment restart at
									// index 0, and continue skips adding this field now because it
									// will be added on the rerun.
									i = -1;

									continue;

								}

							}

							// El campo se añade al resultado sólo en la última trama

							if (!CampoActual.getTipo().equals("ARRAY")

							&& (!hayMas || contTramas == numeroTramas)) {

								// These OUT CAMPO nodes appear once, from the final pass, while
								// cursor ROW nodes are appended on every pass. ARRAY OUT values
								// are never emitted, though they still feed the trama and the stop
								// check.
								HashMap atributos = new HashMap();

								atributos.put("NOMBRE", CampoActual.getNombre());

								// FICHERO fields are labelled FICHEROSTREAM because their text is
								// the written file's name and not the data.
								if (CampoActual.getTipo().equals("FICHERO")) {

									atributos.put("TIPO", "FICHEROSTREAM");

								} else {

									atributos.put("TIPO", CampoActual.getTipo());

								}

								if (CampoActual.getSeparador() != null)

									atributos.put("SEPARADOR", CampoActual.getSeparador());

								if (CampoActual.getSeparadorRS() != null)

									atributos.put("SEPARADORROWSET", CampoActual.getSeparadorRS());

								// The value is formatted after the stop check and just before node
								// creation, so valorFinal is matched against the unformatted text.
								valorSalida = DOMManager.obtenFormato(CampoActual, valorSalida);

								Object nodoCampo = _creaElementoCampo(propiedades, documento,

								"CAMPO",

								CampoActual.getNombreObjeto(), atributos, elementoRaiz,

								valorSalida);

								// Version 1.0 puts OUT fields directly under the ROWSET root, next
								// to any ROW nodes.
								if (propiedades.getVersion() != 1.0)

									variosResult = _appendChild(variosResult, nodoCampo, null);

								else

									elementoRaiz = _appendChild(elementoRaiz, nodoCampo, null);

							}

							// A trama entry whose getValorTrama names this OUT field takes its
							// formatted value as the valorCondicion, ready to bind in the next
							// pass. The value is stored on every pass, not just the last.
							for (int mj = 0; mj < this.CamposTrama.size(); mj++) {

								DruidaCampo vValor;

								vValor = (DruidaCampo) this.CamposTrama.elementAt(mj);

								if (vValor.getValorTrama() != null

								&& vValor.getValorTrama().equals(CampoActual.getNombre())) {

									vValor.setValorCondicion(valorSalida);

									this.CamposTrama.setElementAt(vValor, mj);

								}

							}

						} else {

							// Setting i past the end stops the OUT loop after this field, so OUT
							// fields listed after the error code are never read or emitted.
							i = totalParametrosExtra;

							// An empty error code or "0" means success. Otherwise the work is rolled
							// back before the error is examined.
							if (valorSalida != null && valorSalida.length() > 0 && !valorSalida.equals("0")) {

								// The rollback comes before the message is read, so nothing done
								// in this pass or left uncommitted on the connection survives an
								// error code.
								conexion.rollback();

								// A code starting with "-", such as "-20001", raises a plain
								// Exception with the text of the parameter right after the code.
								// The message field must therefore directly follow the code in the
								// input list.
								if (valorSalida.substring(0, 1).equals("-"))

									throw new Exception(SPROC.getString(posi + 1));

								// Any other code throws DruidaConectorException with the message
								// and the code.
								if (!valorSalida.equals("") && !valorSalida.equals("0")) {

									String mensajeSQLCode = new String();

									try {

										// Reading the message position can fail, for example when
										// no OUT parameter is registered there. That failure is
										// reported naming the configured message field.
										mensajeSQLCode = SPROC.getString(posi + 1);

									} catch (Exception ev) {

										throw new Exception("El campo "

										+ strCampDescErr

										+ " es nulo. Excepción: "

										+ ev.getMessage());

									}

									// Positive codes such as "5" reach here and carry both the
									// message and the code to the caller.
									throw new DruidaConectorException(

									mensajeSQLCode, valorSalida);

								}

							}

						}

					}

				}

				if (hayCursor) {

					// Oracle-specific: the cursor is fetched from the position registered as
					// CURSOR in the bind loop.
					rs = ((OracleCallableStatement) SPROC).getCursor(posCursor);

					rsAbierto = rs;

					Object rowSet;

					Object textoCampo;

					String nombreCampo;

					// Ahora recorremos el Cursor

					while (rs.next()) {

						// Primero, crear el elemento fila

						rowSet = _setAttribute(_creaElemento(documento,

						"ROW",

						propiedades.getNombreObjetoRoot()),

						"check", "N");

						elementoRaiz = _appendChild(elementoRaiz, rowSet, null);

						// The per-row cache starts empty for each row, so a field named in several
						// lists or conditions is read from the result set once per row.
						valoresSalida = new HashMap();

						// Counts every non-cached, non-literal read in this row. Version 1.0 plain
						// and CONCATENAR reads use it as the column index, so the cursor's column
						// order must match the order the fields are first read.
						contadorEntrada = 0;

						for (int i = 0; i < tamSalida; i++) {

							DruidaCampo CampoSalida = new DruidaCampo();

							CampoSalida = (DruidaCampo) this.CamposSalida.elementAt(i);

							String mValor = "";

							if (CampoSalida.getTipo().equals(

							"CONDICION")) {

								// The condition helper receives the values cached so far in this
								// row and the request. Its answer picks the true list or the false
								// list of fields to emit.
								if (DOMManager.obtenCondicion(CampoSalida,

								valoresSalida, req)) {

									Vector listaTrue = new Vector();

									listaTrue = CampoSalida.getListaCamposTrue();

									int tListaCampos = listaTrue.size();

									for (int m = 0; m < tListaCampos; m++) {

										DruidaCampo CampoSalidaItem = (DruidaCampo) listaTrue.elementAt(m);

										mValor = "";

										// comprobar si está en el Map

										if (valoresSalida.get(CampoSalidaItem.getNombre()) != null)

											mValor = (String) valoresSalida.get(CampoSalidaItem.getNombre());

										else {

											// Literal items take their configured value and are
											// not cached, so they do not move contadorEntrada.
											if (CampoSalidaItem.getLiteral())

												mValor = CampoSalidaItem.getValorLiteral();

											else {

												contadorEntrada++;

												if (CampoSalidaItem.getTipo().equals(

												"FICHERO")) {

													// Inside condition lists, columns are read by name
													// in every version, using the Oracle result set to
													// get the BLOB.
													BLOB ablob = ((OracleResultSet) rs).getBLOB(CampoSalidaItem.getNombre());

													if (ablob != null) {

														// Get the binary stream

														InputStream instream = ablob.getBinaryStream();

														// Write content from the binary stream to another stream

														FileOutputStream fos = new FileOutputStream(

														new File(

														Contexto.getPropiedad("TMP.UPLOAD")

														+ "/"

														+ CampoSalidaItem.getNombre().replace(

																'_',

																'p')));

														int chunksize = 1024;

														byte[] buffer = new byte[chunksize];

														while (true) {

															int byteread = instream.read(buffer, 0, chunksize);

															if (byteread == -1)

																break;

															if (byteread > 0)

																fos.write(buffer, 0, byteread);

														}

														fos.close();

														instream.close();

														mValor = "fichero"

														+ CampoSalidaItem.getNombre().replace(

																'_',

																'p');

													} else {

														mValor = "";

													}

												} else if (CampoSalidaItem.getTipo().equals(

												"ARRAY")) {

													String[] arreglo = new String[0];

													String temp = "";

													ARRAY tmp = (ARRAY) rs.getArray(CampoSalidaItem.getNombre());

													if (tmp != null) {

														arreglo = (String[]) tmp.getArray();

														mValor = "";

														if (arreglo != null) {

															int maximo = arreglo.length;

															for (int idx = 0; idx < maximo; idx++) {

																temp = arreglo[idx];

																mValor += temp + ",";

															}

															if (maximo > 0)

																mValor = mValor.substring(0, mValor.length() - 1);

														}

													}

												} else

													mValor = rs.getString(CampoSalidaItem.getNombre());

											}

											if (mValor == null) mValor = "";

											valoresSalida.put(CampoSalidaItem.getNombre(), mValor);

										}

										if (mValor == null) mValor = "";

										mValor = DOMManager.obtenFormato(CampoSalidaItem, mValor);

										// The first item of the first output field labels the ROW
										// with its formatted value as ID. FICHERO is excluded
										// because its value is only a generated file name.
										if (m == 0 && i == 0 && !CampoSalidaItem.getTipo().equals(

										"FICHERO")) rowSet = _setAttribute(rowSet, "ID", mValor);

										if (CampoSalidaItem.getTipo().equals(

										"ARRAY")) {

											// StringTokenizer skips empty pieces, so "A,,B" yields
											// two CAMPO nodes. An element that itself contains a
											// comma is split as well.
											StringTokenizer items = new StringTokenizer(mValor, ",");

											int numItems = items.countTokens();

											for (int l = 0; l < numItems; l++) {

												String Phase = items.nextToken();

												HashMap atributos = new HashMap();

												// In the true branch every token's CAMPO carries the
												// same NOMBRE. The false branch below numbers them
												// instead.
												atributos.put("NOMBRE", CampoSalidaItem.getNombre());

												if (CampoSalidaItem.getTipo().equals(

												"FICHERO")) {

													atributos.put(

													"TIPO",

													"FICHEROSTREAM");

												} else {

													atributos.put("TIPO", CampoSalidaItem.getTipo());

												}

												if (CampoSalidaItem.getSeparador() != null)

													atributos.put("SEPARADOR", CampoSalidaItem.getSeparador());

												if (CampoSalidaItem.getSeparadorRS() != null)

													atributos.put("SEPARADORROWSET", CampoSalidaItem.getSeparadorRS());

												textoCampo = _creaElementoCampo(propiedades, documento,

												"CAMPO",

												CampoSalidaItem.getNombreObjeto(), atributos,

												rowSet, Phase);

												rowSet = _appendChild(rowSet, textoCampo, null);

											}

										} else {

											HashMap atributos = new HashMap();

											atributos.put("NOMBRE",

											CampoSalidaItem.getNombre());

											if (CampoSalidaItem.getTipo().equals("FICHERO")) {

												atributos.put("TIPO",

												"FICHEROSTREAM");

											} else {

												atributos.put("TIPO", CampoSalidaItem.getTipo());

											}

											if (CampoSalidaItem.getSeparador() != null)

												atributos.put("SEPARADOR", CampoSalidaItem.getSeparador());

											if (CampoSalidaItem.getSeparadorRS() != null)

												atributos.put("SEPARADORROWSET", CampoSalidaItem.getSeparadorRS());

											textoCampo = _creaElementoCampo(propiedades, documento,

											"CAMPO",

											CampoSalidaItem.getNombreObjeto(),

											atributos, rowSet, mValor);

											rowSet = _appendChild(rowSet, textoCampo, null);

										}

									}

								} else {

									// Mirrors the true branch, but uses the false list, and ARRAY
									// tokens are named with an index suffix.
									Vector listaFalse = new Vector();

									listaFalse = CampoSalida.getListaCamposFalse();

									int tListaCampos = listaFalse.size();

									for (int m = 0; m < tListaCampos; m++) {

										DruidaCampo CampoSalidaItem = (DruidaCampo) listaFalse.elementAt(m);

										mValor = "";

										// comprobar si está en el Map

										if (valoresSalida.get(CampoSalidaItem.getNombre()) != null)

											mValor = (String) valoresSalida.get(CampoSalidaItem.getNombre());

										else {

											if (CampoSalidaItem.getLiteral())

												mValor = CampoSalidaItem.getValorLiteral();

											else {

												contadorEntrada++;

												if (CampoSalidaItem.getTipo().equals(

												"FICHERO")) {

													BLOB ablob = ((OracleResultSet) rs).getBLOB(CampoSalidaItem.getNombre());

													if (ablob != null) {

														// Get the binary stream

														InputStream instream = ablob.getBinaryStream();

														// Write content from the binary stream to another stream

														FileOutputStream fos = new FileOutputStream(

														new File(

														Contexto.getPropiedad("TMP.UPLOAD")

														+ "/"

														+ CampoSalidaItem.getNombre().replace(

																'_',

																'p')));

														int chunksize = 1024;

														byte[] buffer = new byte[chunksize];

														while (true) {

															int byteread = instream.read(buffer, 0, chunksize);

															if (byteread == -1)

																break;

															if (byteread > 0)

																fos.write(buffer, 0, byteread);

														}

														fos.close();

														instream.close();

														mValor = "fichero"

														+ CampoSalidaItem.getNombre().replace(

																'_',

																'p');

													} else {

														mValor = "";

													}

												} else if (CampoSalidaItem.getTipo().equals(

												"ARRAY")) {

													String[] arreglo = new String[0];

													String temp = "";

													ARRAY tmp = (ARRAY) rs.getArray(CampoSalidaItem.getNombre());

													if (tmp != null) {

														arreglo = (String[]) tmp.getArray();

														mValor = "";

														if (arreglo != null) {

															int maximo = arreglo.length;

															for (int idx = 0; idx < maximo; idx++) {

																temp = arreglo[idx];

																mValor += temp + ",";

															}

															if (maximo > 0)

																mValor = mValor.substring(0, mValor.length() - 1);

														}

													}

												} else

													mValor = rs.getString(CampoSalidaItem.getNombre());

											}

											if (mValor == null) mValor = "";

											valoresSalida.put(CampoSalidaItem.getNombre(), mValor);

										}

										if (mValor == null) mValor = "";

										mValor = DOMManager.obtenFormato(CampoSalidaItem, mValor);

										if (m == 0 && i == 0 && !CampoSalidaItem.getTipo().equals(

										"FICHERO")) rowSet = _setAttribute(rowSet, "ID", mValor);

										if (CampoSalidaItem.getTipo().equals(

										"ARRAY")) {

											StringTokenizer items = new StringTokenizer(mValor, ",");

											int numItems = items.countTokens();

											for (int l = 0; l < numItems; l++) {

												String Phase = items.nextToken();

												HashMap atributos = new HashMap();

												// A field TEL whose value is "A,B" gives CAMPO nodes
												// named TEL_0 and TEL_1.
												nombreCampo = CampoSalidaItem.getNombre() + "_" + l;

												atributos.put("NOMBRE", nombreCampo);

												if (CampoSalidaItem.getTipo().equals(

												"FICHERO")) {

													atributos.put(

													"TIPO",

													"FICHEROSTREAM");

												} else {

													atributos.put("TIPO", CampoSalidaItem.getTipo());

												}

												if (CampoSalidaItem.getSeparador() != null)

													atributos.put("SEPARADOR", CampoSalidaItem.getSeparador());

												if (CampoSalidaItem.getSeparadorRS() != null)

													atributos.put("SEPARADORROWSET", CampoSalidaItem.getSeparadorRS());

												textoCampo = _creaElementoCampo(propiedades, documento,

												"CAMPO",

												CampoSalidaItem.getNombreObjeto(), atributos,

												rowSet, Phase);

												rowSet = _appendChild(rowSet, textoCampo, null);

											}

										} else {

											HashMap atributos = new HashMap();

											atributos.put("NOMBRE",

											CampoSalidaItem.getNombre());

											if (CampoSalidaItem.getTipo().equals("FICHERO")) {

												atributos.put("TIPO",

												"FICHEROSTREAM");

											} else {

												atributos.put("TIPO", CampoSalidaItem.getTipo());

											}

											if (CampoSalidaItem.getSeparador() != null)

												atributos.put("SEPARADOR", CampoSalidaItem.getSeparador());

											if (CampoSalidaItem.getSeparadorRS() != null)

												atributos.put("SEPARADORROWSET", CampoSalidaItem.getSeparadorRS());

											textoCampo = _creaElementoCampo(propiedades, documento,

											"CAMPO",

											CampoSalidaItem.getNombreObjeto(),

											atributos, rowSet, mValor);

											rowSet = _appendChild(rowSet, textoCampo, null);

										}

									}

								}

							} else {

								if (CampoSalida.getTipo().equals(

								"CONCATENAR")) {

									// CONCATENAR joins the formatted values of its listed fields
									// with no separator. Items "AB" and "12" give "AB12", which is
									// then formatted again as a whole and emitted as one CAMPO.
									Vector listaConcatenar = new Vector();

									listaConcatenar = CampoSalida.getListaCampos();

									int tListaCampos = listaConcatenar.size();

									for (int m = 0; m < tListaCampos; m++) {

										DruidaCampo CampoSalidaItem = (DruidaCampo) listaConcatenar.elementAt(m);

										// comprobar si está en el Map

										String valorItem = (String) valoresSalida.get(CampoSalidaItem.getNombre());

										if (valorItem == null) {

											// si no está obtenerlo

											if (CampoSalidaItem.getLiteral())

												valorItem = CampoSalidaItem.getValorLiteral();

											else {

												// obtener el valor del Resultset

												contadorEntrada++;

												// Version 1.0 reads non-ARRAY columns by position
												// (contadorEntrada). Other versions, and ARRAY
												// columns in every version, read by column name.
												if (propiedades.getVersion() == 1.0) {

													if (CampoSalidaItem.getTipo().equals(

													"FICHERO")) {

														BLOB ablob = ((OracleResultSet) rs).getBLOB(contadorEntrada);

														if (ablob != null) {

															// Get the binary stream

															InputStream instream = ablob.getBinaryStream();

															// Write content from the binary stream to another stream

															FileOutputStream fos = new FileOutputStream(

															new File(

															Contexto.getPropiedad("TMP.UPLOAD")

															+ "/"

															+ CampoSalidaItem.getNombre().replace(

																	'_',

																	'p')));

															int chunksize = 1024;

															byte[] buffer = new byte[chunksize];

															while (true) {

																int byteread = instream.read(buffer, 0, chunksize);

																if (byteread == -1)

																	break;

																if (byteread > 0)

																	fos.write(buffer, 0, byteread);

															}

															fos.close();

															instream.close();

															valorItem = "fichero"

															+ CampoSalidaItem.getNombre().replace(

																	'_',

																	'p');

														} else {

															valorItem = "";

														}

													} else if (CampoSalidaItem.getTipo().equals(

													"ARRAY")) {

														String[] arreglo = new String[0];

														String temp = "";

														ARRAY tmp = (ARRAY) rs.getArray(CampoSalidaItem.getNombre());

														if (tmp != null) {

															arreglo = (String[]) tmp.getArray();

															valorItem = "";

															if (arreglo != null) {

																int maximo = arreglo.length;

																for (int idx = 0; idx < maximo; idx++) {

																	temp = arreglo[idx];

																	valorItem += temp + ",";

																}

																if (maximo > 0)

																	valorItem = valorItem.substring(0, valorItem.length() - 1);

															}

														}

													} else

														valorItem = rs.getString(contadorEntrada);

												} else {

													if (CampoSalidaItem.getTipo().equals(

													"FICHERO")) {

														BLOB ablob = ((OracleResultSet) rs).getBLOB(CampoSalidaItem.getNombre());

														if (ablob != null) {

															// Get the binary stream

															InputStream instream = ablob.getBinaryStream();

															// Write content from the binary stream to another stream

															FileOutputStream fos = new FileOutputStream(

															new File(

															Contexto.getPropiedad("TMP.UPLOAD")

															+ "/"

															+ CampoSalidaItem.getNombre().replace(

																	'_',

																	'p')));

															int chunksize = 1024;

															byte[] buffer = new byte[chunksize];

															while (true) {

																int byteread = instream.read(buffer, 0, chunksize);

																if (byteread == -1)

																	break;

																if (byteread > 0)

																	fos.write(buffer, 0, byteread);

															}

															fos.close();

															instream.close();

															valorItem = "fichero"

															+ CampoSalidaItem.getNombre().replace(

																	'_',

																	'p');

														} else {

															valorItem = "";

														}

													} else if (CampoSalidaItem.getTipo().equals(

													"ARRAY")) {

														String[] arreglo = new String[0];

														String temp = "";

														ARRAY tmp = (ARRAY) rs.getArray(CampoSalidaItem.getNombre());

														if (tmp != null) {

															arreglo = (String[]) tmp.getArray();

															valorItem = "";

															if (arreglo != null) {

																int maximo = arreglo.length;

																for (int idx = 0; idx < maximo; idx++) {

																	temp = arreglo[idx];

																	valorItem += temp + ",";

																}

																if (maximo > 0)

																	valorItem = valorItem.substring(0, valorItem.length() - 1);

															}

														}

													} else

														valorItem = rs.getString(CampoSalidaItem.getNombre());

												}

												// Stored so later output fields in the same row,
												// including other concatenations, reuse the value
												// without reading the column again.
												if (valorItem == null) valorItem = "";

												// almacenar el valor en un HashMap para futuros usos

												valoresSalida.put(CampoSalidaItem.getNombre(), valorItem);

											}

										}

										mValor += DOMManager.obtenFormato(CampoSalidaItem, valorItem);

									}

									// For the first output field the concatenated text becomes the
									// ROW's ID. The common step below sets it again with the same
									// text.
									if (i == 0)

										rowSet = _setAttribute(rowSet, "ID", mValor);

								} else {

									mValor = "";

									// A plain field reuses a value already read for this row by a
									// condition or concatenation list.
									mValor = (String) valoresSalida.get(CampoSalida.getNombre());

									if (mValor == null) {

										contadorEntrada++;

										// Version 1.0 reads the plain column at position
										// contadorEntrada. For example, two plain fields with
										// nothing read before them read columns 1 and 2.
										if (propiedades.getVersion() == 1.0) {

											if (CampoSalida.getTipo().equals(

											"FICHERO")) {

												BLOB ablob = ((OracleResultSet) rs).getBLOB(CampoSalida.getNombre());

												if (ablob != null) {

													// Get the binary stream

													InputStream instream = ablob.getBinaryStream();

													// Write content from the binary stream to another stream

													FileOutputStream fos = new FileOutputStream(

													new File(

													Contexto.getPropiedad("TMP.UPLOAD")

													+ "/"

													+ CampoSalida.getNombre().replace(

															'_',

															'p')));

													int chunksize = 1024;

													byte[] buffer = new byte[chunksize];

													while (true) {

														int byteread = instream.read(buffer, 0, chunksize);

														if (byteread == -1)

															break;

														if (byteread > 0)

															fos.write(buffer, 0, byteread);

													}

													fos.close();

													instream.close();

													mValor = "fichero"

													+ CampoSalida.getNombre().replace(

															'_',

															'p');

												} else {

													mValor = "";

												}

											} else if (CampoSalida.getTipo().equals(

											"ARRAY")) {

												String[] arreglo = new String[0];

												String temp = "";

												ARRAY tmp = (ARRAY) rs.getArray(CampoSalida.getNombre());

												if (tmp != null) {

													arreglo = (String[]) tmp.getArray();

													mValor = "";

													if (arreglo != null) {

														int maximo = arreglo.length;

														for (int idx = 0; idx < maximo; idx++) {

															temp = arreglo[idx];

															mValor += temp + ",";

														}

														if (maximo > 0)

															mValor = mValor.substring(0, mValor.length() - 1);

													}

												}

											} else

												mValor = rs.getString(contadorEntrada);

										} else {

											if (CampoSalida.getTipo().equals(

											"FICHERO")) {

												BLOB ablob = ((OracleResultSet) rs).getBLOB(CampoSalida.getNombre());

												if (ablob != null) {

													// Get the binary stream

													InputStream instream = ablob.getBinaryStream();

													// Write content from the binary stream to another stream

													FileOutputStream fos = new FileOutputStream(

													new File(

													Contexto.getPropiedad("TMP.UPLOAD")

													+ "/"

													+ CampoSalida.getNombre().replace(

															'_',

															'p')));

													int chunksize = 1024;

													byte[] buffer = new byte[chunksize];

													while (true) {

														int byteread = instream.read(buffer, 0, chunksize);

														if (byteread == -1)

															break;

														if (byteread > 0)

															fos.write(buffer, 0, byteread);

													}

													fos.close();

													instream.close();

													mValor = "fichero"

													+ CampoSalida.getNombre().replace(

															'_',

															'p');

												} else {

													mValor = "";

												}

											} else if (CampoSalida.getTipo().equals(

											"ARRAY")) {

												String[] arreglo = new String[0];

												String temp = "";

												ARRAY tmp = (ARRAY) rs.getArray(CampoSalida.getNombre());

												if (tmp != null) {

													arreglo = (String[]) tmp.getArray();

													mValor = "";

													if (arreglo != null) {

														int maximo = arreglo.length;

														for (int idx = 0; idx < maximo; idx++) {

															temp = arreglo[idx];

															mValor += temp + ",";

														}

														if (maximo > 0)

															mValor = mValor.substring(0, mValor.length() - 1);

													}

												}

											} else

												mValor = rs.getString(CampoSalida.getNombre());

										}

										// Nulls become "" before caching, so the cache never
										// stores null and later lookups cannot miss a field that
										// was read.
										if (mValor == null) mValor = "";

										valoresSalida.put(CampoSalida.getNombre(), mValor);

									}

								}

								if (mValor == null) mValor = "";

								// The ID is set from the unformatted value here. Formatting is
								// applied only when the single CAMPO node is built below.
								if (i == 0 && !CampoSalida.getTipo().equals("FICHERO"))

									rowSet = _setAttribute(rowSet, "ID", mValor);

								// ARRAY tokens are emitted without obtenFormato, unlike
								// single-valued fields.
								if (CampoSalida.getTipo().equals(

								"ARRAY")) {

									StringTokenizer items = new StringTokenizer(mValor, ",");

									int numItems = items.countTokens();

									for (int l = 0; l < numItems; l++) {

										String Phase = items.nextToken();

										HashMap atributos = new HashMap();

										nombreCampo = CampoSalida.getNombre() + "_" + l;

										atributos.put("NOMBRE", nombreCampo);

										if (CampoSalida.getTipo().equals("FICHERO")) {

											atributos.put("TIPO",

											"FICHEROSTREAM");

										} else {

											atributos.put("TIPO", CampoSalida.getTipo());

										}

										if (CampoSalida.getSeparador() != null)

											atributos.put("SEPARADOR", CampoSalida.getSeparador());

										if (CampoSalida.getSeparadorRS() != null)

											atributos.put("SEPARADORROWSET", CampoSalida.getSeparadorRS());

										textoCampo = _creaElementoCampo(propiedades, documento,

										"CAMPO",

										CampoSalida.getNombreObjeto(), atributos, rowSet,

										Phase);

										rowSet = _appendChild(rowSet, textoCampo, null);

									}

								} else {

									HashMap atributos = new HashMap();

									atributos.put("NOMBRE",

									CampoSalida.getNombre());

									if (CampoSalida.getTipo().equals("FICHERO")) {

										atributos.put("TIPO",

										"FICHEROSTREAM");

									} else {

										atributos.put("TIPO", CampoSalida.getTipo());

									}

									if (CampoSalida.getSeparador() != null)

										atributos.put("SEPARADOR", CampoSalida.getSeparador());

									if (CampoSalida.getSeparadorRS() != null)

										atributos.put("SEPARADORROWSET", CampoSalida.getSeparadorRS());

									// Formatting is applied after the value was cached and used as
									// the ID, so the cache holds raw text.
									mValor = DOMManager.obtenFormato(CampoSalida, mValor);

									textoCampo = _creaElementoCampo(propiedades, documento,

									"CAMPO",

									CampoSalida.getNombreObjeto(), atributos, rowSet,

									mValor);

									rowSet = _appendChild(rowSet, textoCampo, null);

								}

								// Pasa los valores obtenidos en el SP al vector CamposTrama

								for (int mj = 0; mj < this.CamposTrama.size(); mj++) {

									DruidaCampo vValor;

									vValor = (DruidaCampo) this.CamposTrama.elementAt(mj);

									if (vValor.getValorTrama() != null

									&& vValor.getValorTrama().equals(CampoSalida.getNombre())) {

										vValor.setValorCondicion(mValor);

										this.CamposTrama.setElementAt(vValor, mj);

									}

								}

							}

						}

						// When a generated file is configured, a line break is appended to it
						// after each row.
						if (propiedades.getGeneraFichero() != null) generaFinLinea(propiedades);

					}

					// The cursor is closed on the normal path. On failure, rsAbierto lets the
					// catch block close it.
					rs.close();

				}

				// Commits each pass unless the caller keeps a transaction open and did not ask to
				// close it here. In that case the work stays pending on the pooled connection.
				if (cerrarTransaccionFinal || !transaccionAnteriorAbierta)

					conexion.commit();

				// Closes the statement of this pass before the next pass prepares a new one.
				SPROC.close();

			}

			// Cerrar la conexión

			sfconex.close(conexion, propiedades.getPool());

		} catch (Exception e) {

			// Closes the open cursor and statement, rolls back and returns the connection, then
			// rethrows the same exception.
			cierraSentencia(rsAbierto, sprocAbierto);

			if (conexion != null) {

				conexion.rollback();

				sfconex.close(conexion, propiedades.getPool());

			}

			throw e;

		} catch (Throwable tr) {

			// Errors that are not Exceptions get the same cleanup, but reach the caller as a new
			// Exception that carries only the message.
			cierraSentencia(rsAbierto, sprocAbierto);

			if (conexion != null) {

				conexion.rollback();

				sfconex.close(conexion, propiedades.getPool());

			}

			throw new Exception(tr.getMessage());

		}

		// With version 1.0, or when objects are generated, the ROWSET root is returned. Otherwise
		// the ROWSET2 wrapper is returned.
		if (propiedades.getVersion() != 1.0 && !propiedades.getGeneraObjetos())

			return variosResult;

		return elementoRaiz;

	}

	/**
	 * Closes the cursor and the statement left open by a failed call.
	 */
	private void cierraSentencia(ResultSet rs, CallableStatement sentencia) {

		// Close failures are swallowed, so the exception that led here is the one the caller sees.
		try { if (rs != null) rs.close(); } catch (SQLException e) { }

		try { if (sentencia != null) sentencia.close(); } catch (SQLException e) { }

	}

	/**
	 * Opens the generated file in append mode under the TMP/UPLOAD directory, writes a CRLF,
	 * closes it, and marks the next write as the first of a line.
	 */
	private void generaFinLinea(Propiedades propiedades) throws Exception {

		java.io.FileOutputStream fost;

		fost = new java.io.FileOutputStream(

		Contexto.getPropiedad("TMP", "UPLOAD") + "/"

		+ propiedades.getGeneraFichero(), true);

		fost.write("\r\n".getBytes());

		fost.flush();

		fost.close();

		esElPrimero = true;

	}

	/**
	 * Serialises the trama as name#valorCondicion#valorTrama entries joined by "|", skipping the
	 * error code and message fields. Entry A with condition 5 and trama B followed by C with both
	 * null gives "A#5#B|C#null#null". CamposTrama must have been set by LanzaServicio first.
	 */
	public String getIndice() {

		String Resultado = "";

		DruidaCampo obj;

		int tam = CamposTrama.size();

		for (int i = 0; i < tam; i++) {

			obj = (DruidaCampo) CamposTrama.elementAt(i);

			if (!(obj.getNombre().equals(strCampCodErr))

			&& !(obj.getNombre().equals(strCampDescErr))) {

				if (Resultado.length() > 0) Resultado += "|";

				Resultado += obj.getNombre()

				+ "#"

				+ obj.getValorCondicion()

				+ "#"

				+ obj.getValorTrama();

			}

		}

		return Resultado;

	}

	public Vector getVectorTramado() throws Exception {

		// Returns the vector the passes updated, not a copy, so its DruidaCampo entries carry the
		// values fed in the last pass or row.
		return this.CamposTrama;

	}

	public boolean hayMas() {

		// True after a call only when the pass limit ended the loop before the stop condition was
		// met.
		return this.hayMas;

	}

}
