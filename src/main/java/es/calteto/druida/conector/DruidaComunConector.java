/*
 * Runs a configured service as a loop of frames, passing input values to the service and building
 * its output fields into a result tree, and can also write the values as delimited lines to a
 * file. LanzaServicio fixes the order of the steps: shared state is set up, the subclass starts,
 * the frames run, the subclass finishes and releases its resources. Subclasses supply the actual
 * call and field access through the abstract hooks. In each frame, _procesaEntrada sends the
 * inputs through meteCampo to _setCampoEntrada, _ejecutaServicio runs, _procesaSalida walks the
 * output definitions through sacaCampo and reads values with _getCampoSalida, and then
 * _procesaFinTrama runs. Output values named in CamposTrama become the input values for the next
 * frame. The loop stops when the end field has its end value, when RETORNO is not "B", or when the
 * frame limit is reached.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.dom.DOMManager;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;


/**
 * Subclasses implement the hooks that start, call, read, write and release the service, and they
 * also decide what _gestionaExcepcion does with a failure.
 */
public abstract class DruidaComunConector extends DruidaGestorConector {

	private Propiedades prop;
	/**
	 * Counts the frames started in the current run; esPrimera is derived from it.
	 */
	private int contador = 0;
	/**
	 * Root of the result. It is set to the ROWSET2 element created in _procesaServicio and
	 * returned by _getResultado.
	 */
	Object _elSalida = null;
	/**
	 * campoFinal, valorFinal and elPadre are taken from elements 0, 1 and 2 of CondicionesTrama
	 * when that vector is not empty, and stay null otherwise.
	 */
	private String campoFinal;
	private String valorFinal;
	private String elPadre;
	/**
	 * The parent ROWSET node kept from the first frame, so that later frames add their parent rows
	 * to that same node.
	 */
	protected Object nodoPadre;
	/**
	 * Trace of the input values for the current frame, such as "[a,b,[c,]]". It is rebuilt by
	 * _procesaEntrada and meteCampo.
	 */
	private StringBuffer _sCTraza = new StringBuffer();
	/**
	 * True when the next value written to the output file starts a line, so that no separator goes
	 * before it.
	 */
	private boolean esElPrimero = true;
	private boolean esPrimera = true;
	private boolean esPaginador = false;
	/**
	 * File separator, resolved once on first use in generaObjetoCampo and then kept for the life
	 * of the instance.
	 */
	private String strSeparadorItem = null;
	/**
	 * Set when the output walk enters the parent rowset. On frames after the first, output is
	 * suppressed while this is false.
	 */
	protected boolean padreEncontrado = false;
	private boolean seGeneraError = false;
	private String strCodigoError = null;
	private String strDescripcionError = null;
	private String strTipoDeError = null;
	private Vector CamposEntrada;
	private Vector CamposSalida;
	private Vector CamposTrama;
	private Vector CondicionesTrama;
	private Vector CamposTramaValor;
	private boolean hayMas = true;
	private int numTramasMax = 0;
	/**
	 * Per-frame cache of output values by field name. _procesaEntrada replaces it for each frame
	 * and the sacaCampo methods fill it.
	 */
	private HashMap ht = null;

	public DruidaComunConector() {

	}

	/**
	 * A throw from any step skips the steps after it, including _liberaRecursos, and goes to
	 * _gestionaExcepcion. If that method returns normally, whatever _elSalida holds at that moment
	 * is returned.
	 */
	public Object LanzaServicio(Propiedades prop, Vector datos, Document documento, Vector tramaPaginador,
			String sacParams, boolean sesionID, boolean iniciar, HttpServletRequest sacContext) throws Exception {


		// Output type 1 is chosen before any step runs, so that every element created afterwards
		// uses it.
		if (prop.getGeneraObjetos()) {
			_setTipoDatoSalida((short) 1);
		}

		try {

			_inicializaVariables(prop, datos, documento, tramaPaginador, sacParams, sesionID, iniciar, sacContext);

			_inicializaConector(prop, datos, documento, tramaPaginador, sacParams, sesionID, iniciar, sacContext);

			_procesaServicio(prop, datos, documento, tramaPaginador, sacParams, sesionID, iniciar, sacContext);

			_procesaFinalServicio(prop, datos, documento, tramaPaginador, sacParams, sesionID, iniciar, sacContext);

			_liberaRecursos(prop, datos, documento, tramaPaginador, sacParams, sesionID, iniciar, sacContext);
		} catch (Exception ex) {
			_gestionaExcepcion(ex);
		}

		return _getResultado();
	}

	protected abstract void _ejecutaServicio(Propiedades prop, Vector datos, Document documento, Vector tramaPaginador,
			String sacParams, boolean sesionID, boolean iniciar, HttpServletRequest sacContext) throws Exception;


	protected abstract void _gestionaExcepcion(Exception e) throws Exception;

	protected abstract String _getCampoSalida(DruidaCampo campo, Vector i, int j) throws Exception;

	protected Object _getResultado() {
		return _elSalida;
	}

	protected abstract void _inicializaConector(Propiedades prop, Vector datos, Document documento,
			Vector tramaPaginador, String sacParams, boolean sesionID, boolean iniciar, HttpServletRequest sacContext)
			throws Exception;

	/**
	 * Copies the field definitions out of the properties. It resets neither hayMas, seGeneraError
	 * nor strSeparadorItem, so these keep their values from any earlier run on the same instance.
	 */
	private void _inicializaVariables(Propiedades prop, Vector datos, Document documento, Vector tramaPaginador,
			String sacParams, boolean sesionID, boolean iniciar, HttpServletRequest sacContext) throws Exception {
		this.prop = prop;
		CamposEntrada = this.prop.getCamposEntrada();
		CamposSalida = this.prop.getCamposSalida();
		CamposTrama = this.prop.getCamposTrama();
		// Takes the property vector even in paginator mode, so getCamposTramaValor always reflects
		// the configuration and not tramaPaginador.
		CamposTramaValor = this.prop.getCamposTrama();
		CondicionesTrama = this.prop.getCondicionesTrama();

		// A paginator vector supplied by the caller replaces the configured frame fields.
		// esPaginador then makes meteCampo use the continuation values from the very first frame.
		if (tramaPaginador != null)
		{
			esPaginador = true;
			CamposTrama = new Vector();
			CamposTrama = tramaPaginador;
		} else
		{
			CamposTrama = new Vector();
			CamposTrama = this.prop.getCamposTrama();
		}
	}


	protected abstract void _liberaRecursos(Propiedades prop, Vector datos, Document documento, Vector tramaPaginador,
			String sacParams, boolean sesionID, boolean iniciar, HttpServletRequest sacContext) throws Exception;

	protected void _procesaEntrada(Propiedades prop, Vector datos, Document documento, Vector tramaPaginador,
			String sacParams, boolean sesionID, boolean iniciar, HttpServletRequest sacContext) throws Exception {

		int i;
		int j;

		ht = new HashMap();

		// With no end condition configured, only one frame runs.
		if ((CondicionesTrama.size() == 0)) {
			hayMas = false;
		}

		contador++;
		// Only the first frame counts as first, because contador is set back to 0 just before the
		// loop starts.
		esPrimera = (contador <= 1);
		padreEncontrado = false;

		_sCTraza = new StringBuffer("[");
		// Input field i takes datos.elementAt(i), so datos needs at least as many elements as
		// there are input fields, or elementAt throws.
		j = CamposEntrada.size();
		for (i = 0; i < j; i++) {
			meteCampo((DruidaCampo) CamposEntrada.elementAt(i), datos.elementAt(i), new Vector());

		}
		_sCTraza.append("]");

	}

	protected abstract void _procesaFinTrama(Propiedades prop, Vector datos, Document documento, Vector tramaPaginador,
			String sacParams, boolean sesionID, boolean iniciar, HttpServletRequest sacContext, HashMap ht)
			throws Exception;

	protected abstract void _procesaFinalServicio(Propiedades prop, Vector datos, Document documento,
			Vector tramaPaginador, String sacParams, boolean sesionID, boolean iniciar, HttpServletRequest sacContext)
			throws Exception;

	protected void _procesaSalida(Propiedades prop, Vector datos, Document documento, Vector tramaPaginador,
			String sacParams, boolean sesionID, boolean iniciar, HttpServletRequest sacContext) throws Exception {

		int i;
		int j;

		j = CamposSalida.size();
		for (i = 0; i < j; i++) {
			DruidaCampo campo = (DruidaCampo) CamposSalida.elementAt(i);
			Vector inicio = new Vector();
			padreEncontrado = false;
			// Each output definition is walked from its root with an empty index path. No filter
			// is used, generar starts as true, and the cache filled during this frame is shared.
			sacaCampo(campo, campo, inicio, _elSalida, documento, null, null, true, ht, sacContext);

		}
	}

	private void _procesaServicio(Propiedades prop, Vector datos, Document documento, Vector tramaPaginador,
			String sacParams, boolean sesionID, boolean iniciar, HttpServletRequest sacContext) throws Exception {
		int j;

		numTramasMax = prop.getNumeroTramas();
		// A configured count of 0 means a cap of 10000 frames.
		if (numTramasMax == 0) {
			numTramasMax = 10000;
		}
		// A non-empty condition vector must hold at least three strings: end field, end value and
		// parent rowset name.
		if (CondicionesTrama.size() > 0) {
			campoFinal = (String) CondicionesTrama.elementAt(0);
			valorFinal = (String) CondicionesTrama.elementAt(1);
			elPadre = (String) CondicionesTrama.elementAt(2);
		}

		_elSalida = _creaElemento(documento, "ROWSET2", prop.getNombreObjetoRoot());

		j = 1;
		// contador bounds the loop: _procesaEntrada increments it at the start of each frame.
		contador = 0;

		// Each frame runs the four steps in this order, because the output read in _procesaSalida
		// depends on the call made by _ejecutaServicio with the inputs just set.
		while (hayMas && (contador < numTramasMax) && !seGeneraError) {
			_procesaEntrada(prop, datos, documento, tramaPaginador, sacParams, sesionID, iniciar, sacContext);
			_ejecutaServicio(prop, datos, documento, tramaPaginador, sacParams, sesionID, iniciar, sacContext);
			_procesaSalida(prop, datos, documento, tramaPaginador, sacParams, sesionID, iniciar, sacContext);
			_procesaFinTrama(prop, datos, documento, tramaPaginador, sacParams, sesionID, iniciar, sacContext, ht);
		}

	}


	protected abstract void _setCampoEntrada(DruidaCampo campo, Object valor, Vector i, int j) throws Exception;

	protected void _setResultado(Object salida) {
		_elSalida = salida;
	}

	/**
	 * Appends CRLF to the output file and marks the next value as the start of a line. The file is
	 * opened in append mode on each call, so earlier content is kept.
	 */
	protected void generaFinLinea(Propiedades prop) throws Exception {
		FileOutputStream miArchivo = new FileOutputStream(Contexto.getPropiedad("TMP", "UPLOAD") + "/"
				+ this.prop.getGeneraFichero(), true);

		miArchivo.write("\r\n".getBytes());
		miArchivo.flush();
		miArchivo.close();

		esElPrimero = true;

	}

	protected void generaObjetoCampo(Propiedades prop, Object objeto, String valor, Document salida, Object hijoObjeto)
			throws Exception {
		Object hijoCampo;
		Object hijoCampo2;

		if (prop.getGeneraFichero() != null) {
			// The status and error fields (RETORNO, PARAMETROS_ERROR and the configured code and
			// description fields) still get their values attached to the tree while a file is
			// being generated. An unconfigured code or description name is replaced by the literal
			// "UNOCUALQUIERA".
			if ((objeto != null) && (_getAttribute(objeto, "NOMBRE") != null)
					&& ((_getAttribute(objeto, "NOMBRE").equals("RETORNO"))
							|| (_getAttribute(objeto, "NOMBRE").equals("PARAMETROS_ERROR"))
							|| (_getAttribute(objeto, "NOMBRE").equals((prop.getCodErrorConector() != null)
									? prop.getCodErrorConector() : "UNOCUALQUIERA"))
							|| (_getAttribute(objeto, "NOMBRE").equals((prop.getDescErrorConector() != null)
									? prop.getDescErrorConector() : "UNOCUALQUIERA")))) {
				// From version 1.0 on, the value is stored as a VALOR attribute. Any other version
				// stores it as a text node child.
				if (prop.getVersion() != 1.0) {
					hijoCampo = _appendChild(objeto, _creaTextNode(salida, valor), null);

				} else {
					hijoCampo = _setAttribute(objeto, "VALOR", valor);
				}

				_appendChild(hijoObjeto, hijoCampo, null);
			} else if (objeto != null) {
				hijoCampo2 = null;
			}

			// Resolves the separator from the "separador" attribute of each FICHERO element, and
			// the last one wins. "TAB" becomes a tab character.
			if (strSeparadorItem == null) {
				NodeList vectorDatos = salida.getElementsByTagName("FICHERO");
				int origen = vectorDatos.getLength();
				int destino = 0;
				for (destino = 0; destino < origen; destino++) {
					strSeparadorItem = ((Element) vectorDatos.item(destino)).getAttribute("separador");
					if (strSeparadorItem != null) {
						if (strSeparadorItem.equals("TAB")) {
							strSeparadorItem = "\t";
						}
					}
				}

				// DOM getAttribute returns "" for a missing attribute, so this check is what falls
				// back to a comma.
				if ((strSeparadorItem == null) || (strSeparadorItem.length() == 0)) {
					strSeparadorItem = ",";
				}
			}
			// A value is written only while inside the parent rowset. Example: with the separator
			// "," the values A and B give "A,B", and generaFinLinea then adds CRLF.
			if (padreEncontrado) {
				FileOutputStream miArchivo = new FileOutputStream(
						Contexto.getPropiedad("TMP", "UPLOAD") + "/" + prop.getGeneraFichero(), true);

				String nuevoDato;
				if (esElPrimero == true) {
					nuevoDato = valor;
				} else {
					nuevoDato = strSeparadorItem + valor;
				}
				esElPrimero = false;

				byte[] miBufer = (byte[]) nuevoDato.getBytes();
				miArchivo.write(miBufer);
				miArchivo.flush();
				miArchivo.close();
			}

		} else {
			// Without a file, the value is always attached to the tree.
			if (prop.getVersion() != 1.0) {
				hijoCampo = _appendChild(objeto, _creaTextNode(salida, valor), null);
			} else {
				hijoCampo = _setAttribute(objeto, "VALOR", valor);
			}

			_appendChild(hijoObjeto, hijoCampo, null);
		}
	}

	protected Vector getCamposEntrada() {
		return prop.getCamposEntrada();
	}

	protected Vector getCamposSalida() throws Exception {
		return prop.getCamposSalida();
	}

	protected Vector getCamposTrama() {
		return CamposTrama;
	}


	protected Vector getCamposTramaValor() {
		return CamposTramaValor;
	}

	protected String getCodErrorConector() throws Exception {
		return prop.getCodErrorConector();
	}

	protected Vector getCondicionesTrama() throws Exception {
		return prop.getCondicionesTrama();
	}

	protected String getDescErrorConector() throws Exception {
		return prop.getDescErrorConector();
	}

	/**
	 * Builds name#condition#trama entries joined by "|". Example: entries (K, "12", LAST) and (P,
	 * null, PAG) give "K#12#LAST|P#null#PAG".
	 */
	public String getIndice() {
		StringBuffer sIndice = new StringBuffer("");
		int k = CamposTrama.size();
		int i = 0;
		for (i = 0; i < k; i++) {
			DruidaCampo campo = (DruidaCampo) CamposTrama.elementAt(i);
			if (sIndice.length() > 0) {
				sIndice.append("|");
			}
			sIndice.append(campo.getNombre()).append("#");
			sIndice.append(campo.getValorCondicion()).append("#");
			sIndice.append(campo.getValorTrama());
		}
		return sIndice.toString();
	}

	protected String getNombreServicio() throws Exception {
		return prop.getNombreServicio();
	}

	protected Propiedades getPropiedades() {
		return prop;
	}

	protected boolean getSeGeneraError() {
		return seGeneraError;
	}

	public Vector getVectorTramado() throws Exception {
		return CamposTrama;
	}


	public boolean hayMas() {
		return hayMas;
	}

	/**
	 * A leaf or a CONCATENAR field is sent as one value. A group field walks its occurrences and
	 * recurses into each subfield, adding the occurrence number to the index path.
	 */
	protected void meteCampo(DruidaCampo campo, Object valor, Vector indices) throws Exception {
		if ((campo.getListaCampos() == null) || (campo.getTipo().equals("CONCATENAR"))) {

			// A partir de la segunda trama se usa el valor de continuación guardado
			Object valor2 = valor;
			// The last trama entry with the same name and a non-null condition value wins. When no
			// entry matches, the value from datos is sent.
			if (!esPrimera || esPaginador) {
				int kk = CamposTrama.size();
				int k;
				for (k = 0; k < kk; k++) {
					DruidaCampo campoTrama = (DruidaCampo) CamposTrama.elementAt(k);
					if (campoTrama.getNombre().equals(campo.getNombre())) {
						if (campoTrama.getValorCondicion() != null) {
							valor2 = campoTrama.getValorCondicion();
						}
					}
				}
			}
			meteCampoSimple(campo, indices, valor2);
			_sCTraza.append(valor2).append(",");

			return;
		} else
		{
			_sCTraza.append("[");

			Vector indices2;
			Object valor2;
			DruidaCampo campo2;
			int i;
			int j;
			j = campo.getOcurrencias();
			int z = j;
			// The path is cloned so that the caller's index vector is not changed. The extra slot
			// holds this level's occurrence number, for example [2] becomes [2,0], [2,1] and so
			// on.
			indices2 = (Vector) indices.clone();
			indices2.addElement(new Integer(0));
			z = indices2.size();

			for (i = 0; i < j; i++) {
				indices2.setElementAt(new Integer(i), z - 1);
				valor2 = null;
				// Supplying fewer entries than the configured occurrences is allowed. Example: 5
				// occurrences with 2 entries sends only occurrences 0 and 1. The value of a group
				// field must be a Vector.
				if (i >= ((Vector) valor).size()) {
					break;
				}

				Object entrada = ((Vector) valor).elementAt(i);
				Vector grupo;

				// A bare String is treated as a group with one element, so it fills only the first
				// subfield.
				if (entrada instanceof String) {
					grupo = new Vector();
					grupo.addElement(entrada);
				} else {
					grupo = (Vector) entrada;
				}

				int k = campo.getListaCampos().size();
				int l;
				for (l = 0; l < k; l++) {
					campo2 = (DruidaCampo) campo.getListaCampos().elementAt(l);
					Object valorCampo;
					// A subfield beyond the end of the group, as in an empty group or a bare
					// String, gets an empty Vector. A leaf subfield then gets "" and
					// meteCampoSimple pads or rejects it.
					if (l >= grupo.size()) {
						valorCampo = new Vector();
					} else {

						valorCampo = grupo.elementAt(l);
					}
					meteCampo(campo2, valorCampo, indices2);

				}
			}
			_sCTraza.append("]");

		}
	}

	/**
	 * Turns the value into the string that is sent. Values that are neither String nor Integer
	 * count as empty.
	 */
	private void meteCampoSimple(DruidaCampo campo, Vector indices, Object valor) throws Exception {
		int j = indices.size();
		int k = 0;
		int kk = 0;
		int ff, iii, fff;
		ff = iii = fff = 0;
		String auxString = "";
		if (valor instanceof String) {
			auxString = (String) valor;
		}
		if (campo.getTipo().equals("INTEGER")) {
			if (valor instanceof Integer) {
				auxString = valor.toString();
			}
			// Left-pads with zeros to the field size. Example: size 5 with "42" gives "00042". A
			// longer value is neither padded nor cut.
			int tama = campo.getTamano() - auxString.length();
			for (int i = 0; i < tama; i++) {
				auxString = "0" + auxString;
			}
		}
		// An empty STRING is sent as a single space.
		if (campo.getTipo().equals("STRING") && (auxString.length() == 0)) {
			auxString = " ";
		}
		// An empty value for any other type, including INTEGER with size 0, stops the frame with
		// an exception.
		if (auxString.length() == 0) {
			throw new Exception("El campo de entrada " + campo.getNombre() + " del conector " + getNombreServicio()
					+ ".xml tiene valor nulo.");
		}

		// The depth passed is the length of the index path, so that the subclass can locate the
		// nested occurrence.
		_setCampoEntrada(campo, auxString, indices, j);
		return;

	}


	/**
	 * Builds the output for definition inicio under iye. The return value tells the caller whether
	 * this field allowed its row to be generated, and a false result makes the caller's later
	 * subfields add nothing.
	 */
	protected boolean sacaCampo(DruidaCampo campo, DruidaCampo inicio, Vector i, Object iye, Document document,
			String campoFiltro, String valorFiltro, boolean generar, HashMap ht, HttpServletRequest sacContext)
			throws Exception {

		HashMap at;
		String nombre;
		String tipo;
		String valor;
		String valorFormateado;
		int j;
		int k;
		int l;
		int ll;
		int m;
		Vector auxVector;
		Vector indices2;
		DruidaCampo campo2;
		Object row;
		boolean visible;
		Object rows;

		String campoFiltro2 = campoFiltro;
		String valorFiltro2 = valorFiltro;

		// A missing definition or one with no name adds nothing and passes generar through
		// unchanged.
		if (inicio == null) {

			return generar;

		} else if (inicio.getNombre() == null) {

			return generar;

		} else if (inicio.getListaCampos() != null) {
			String valorCampoFormateado;
			String campoDato;
			// A CONCATENAR field joins the formatted values of its parts into one CAMPO element.
			// Each part comes from the cache, from its literal, or from a fresh read.
			if (inicio.getTipo().equals("CONCATENAR")) {

				auxVector = new Vector();

				auxVector = inicio.getListaCampos();
				j = auxVector.size();
				valorCampoFormateado = "";
				for (k = 0; k < j; k++) {
					campo2 = (DruidaCampo) auxVector.elementAt(k);
					StringBuffer valorCampo = new StringBuffer("");
					if (ht.get(campo2.getNombre()) != null) {
						valorCampo = new StringBuffer((String) ht.get(campo2.getNombre()));
					} else {
						if (campo2.getLiteral() == true) {
							valorCampo = new StringBuffer(campo2.getValorLiteral());
							// This cache entry is keyed by the literal value, not by the field
							// name.
							ht.put(valorCampo.toString(), campo2.getValorLiteral());
						} else {

							String leido = sacaCampoSimpleValor(campo2, i, iye, document, campoFiltro2, valorFiltro2, generar, ht);
							// The end-condition field is never cached, so each use reads it again
							// from the service.
							if (campoFinal == null) {
								ht.put(campo2.getNombre(), leido);
							} else if (!campoFinal.equals(campo2.getNombre())) {
								ht.put(campo2.getNombre(), leido);
							}
							valorCampo = new StringBuffer(leido);

							// campoFiltro2.equals is not called, so a null filter field never
							// matches and valorFiltro2 is not touched.
							if ((campo2.getNombre().equals(campoFiltro2)) && valorFiltro2.equals(valorCampo.toString())) {
								generar = false;
							}
						}
					}

					valorCampoFormateado = (new StringBuffer(valorCampoFormateado))
							.append(DOMManager.obtenFormato(campo2, valorCampo.toString())).toString();

				}
				// The joined raw value is cached under the CONCATENAR name, so CONDICION fields
				// can test it.
				ht.put(inicio.getNombre(), valorCampoFormateado);
				valorFormateado = DOMManager.obtenFormato(inicio, valorCampoFormateado);

				if (!esPrimera && !padreEncontrado) {
					generar = false;
				}

				if (generar) {
					nombre = inicio.getNombre();
					tipo = inicio.getTipo();
					at = new HashMap();
					at.put("NOMBRE", inicio.getNombre());
					at.put("TIPO", inicio.getTipo());

					if (inicio.getSeparador() != null) {
						at.put("SEPARADOR", inicio.getSeparador());
					}

					campoDato = inicio.getNombreObjeto();
					_appendChild(iye, _creaElementoCampo(prop, document, "CAMPO", campoDato, at, iye, valorFormateado),
							campo.getNombre());

				}
			} else {

				// A plain group becomes a ROWSET whose LONGITUD is the configured number of
				// occurrences, and each occurrence becomes a ROW.
				auxVector = new Vector();
				j = inicio.getOcurrencias();

				indices2 = (Vector) i.clone();
				indices2.addElement(new Integer(0));
				m = indices2.size();
				rows = _creaElemento(document, "ROWSET", "java.util.ArrayList");
				rows = _setAttribute(rows, "ID", inicio.getNombre());
				rows = _setAttribute(rows, "LONGITUD", Integer.toString(inicio.getOcurrencias()));

				String campoCondicion = inicio.getCampoCondicion();
				String valorCondicion = inicio.getValorCondicion();

				// Entering the parent rowset, named either by the properties or by the third
				// condition, enables output on frames after the first.
				if (prop.getNombreRSPadre() != null) {
					if (inicio.getNombre().equals(prop.getNombreRSPadre())) {
						padreEncontrado = true;
					}
				}
				if (elPadre != null) {
					if (inicio.getNombre().equals(elPadre)) {
						padreEncontrado = true;
					}
				}

				for (k = 0; k < j; k++) {

					indices2.setElementAt(new Integer(k), m - 1);

					l = inicio.getListaCampos().size();
					auxVector = new Vector();
					row = _creaElemento(document, "ROW", inicio.getNombreObjeto());
					at = new HashMap();
					// Each row starts out generated and has its own cache, at, which is passed to
					// the recursion as ht, so the condition test below can see the values of this
					// row.
					generar = true;

					for (ll = 0; ll < l; ll++) {
						campo2 = (DruidaCampo) inicio.getListaCampos().elementAt(ll);
						// Once a subfield returns false, the remaining subfields of the row are
						// called with generar false. They are still read and cached but add no
						// element.
						if (!sacaCampo(inicio, campo2, indices2, row, document, campoCondicion, valorCondicion, generar, at,
								sacContext)) {
							generar = false;
						}

					}
					// On frames after the first, the parent's rows go into the node kept from the
					// first frame, and rows of any other rowset are suppressed.
					if (elPadre != null) {
						if (esPrimera && inicio.getNombre().equals(elPadre)) {
							nodoPadre = rows;
						}
						if (!esPrimera) {
							if (inicio.getNombre().equals(elPadre)) {
								padreEncontrado = true;
								rows = nodoPadre;
							} else {
								generar = false;

							}

						}
					}

					if (elPadre != null) {
						if (!esPrimera && !padreEncontrado) {
							generar = false;
						}

					}
					if ((_hasChildNodes(row))) {
						// La fila sólo se añade si el campo de condición no tiene el valor de corte
						visible = false;
						if ((campoCondicion == null) || (campoCondicion.length() == 0)) {
							visible = true;

						} else {
							// The row is shown only if it has a non-null child and its cached
							// condition value exists and differs from valorCondicion. Example:
							// with the condition FIN and the value "S", a row with FIN="N" is
							// added, and a row with FIN="S" or with no FIN is dropped.
							int aux1 = _getChildNodesSize(row);
							for (int aux2 = 0; aux2 < aux1; aux2++) {
								if (_getChildNode(row, aux2) != null) {
									if (at.get(campoCondicion) != null) {
										if (((String) at.get(campoCondicion)).equals(valorCondicion)) {
										} else {
											visible = true;
										}
									}
								}
							}
						}

						if (visible) {
							// Trama entries that point at this rowset receive the filter value
							// passed into this call, which is null at the top level.
							if (generar && (CamposTrama != null)) {
								int kk = CamposTrama.size();
								int z;
								for (z = 0; z < kk; z++) {
									DruidaCampo campoTrama = (DruidaCampo) CamposTrama.elementAt(z);
									if (campoTrama.getValorTrama().equals(inicio.getNombre())) {
										campoTrama.setValorCondicion(valorFiltro2);
										CamposTrama.setElementAt(campoTrama, z);
									}
								}
							}

							// A visible row is appended even when generar is false. Such a row
							// holds only the elements created before generation stopped.
							rows = _appendChild(rows, row, null);

						}
					}
					// In file mode each occurrence ends one line, whether or not the row was
					// shown.
					if (prop.getGeneraFichero() != null) {
						generaFinLinea(prop);

					}
				}
				// Cleared so that later output fields must find the parent again.
				padreEncontrado = false;

				_appendChild(iye, rows, inicio.getNombre());

			}
			return generar;

		} else {

			// A NACVCABE definition adds nothing and is not read.
			if (!inicio.getNombre().equals("NACVCABE")) {

				if (inicio.getTipo().equals("CONDICION")) {
					// The condition is evaluated against this frame's or this row's cache and the
					// request, and it picks which list of fields supplies the value.
					if (DOMManager.obtenCondicion(inicio, ht, sacContext)) {

						auxVector = new Vector();
						auxVector = inicio.getListaCamposTrue();
						j = auxVector.size();
						valor = "";
						for (k = 0; k < j; k++) {
							campo2 = (DruidaCampo) auxVector.elementAt(k);
							valor = "";
							if (ht.get(campo2.getNombre()) != null) {
								valor = (String) ht.get(campo2.getNombre());
							} else {
								ht.put(campo2.getNombre(),
										sacaCampoSimpleValor(campo2, i, iye, document, campoFiltro2, valorFiltro2, generar, ht));
								valor = (String) ht.get(campo2.getNombre());
								if (campoFinal == null) {
									ht.put(campo2.getNombre(), valor);
								} else if (!campoFinal.equals(campo2.getNombre())) {
									ht.put(campo2.getNombre(), valor);
								}
							}
							if (valor == null) {
								valor = "";
							}

							// The filter is matched against the CONDICION field's own name but
							// compared with the value of each field in the list.
							if ((campoFiltro2 != null) && (campoFiltro2.equals(inicio.getNombre()))
									&& valorFiltro2.equals(valor)) {
								generar = false;
							}

							// The formatted value is cached under the CONDICION name, so a later
							// field can use it.
							valorFormateado = DOMManager.obtenFormato(campo2, valor);
							if (campoFinal == null) {
								ht.put(inicio.getNombre(), valorFormateado);
							} else if (!campoFinal.equals(inicio.getNombre())) {
								ht.put(inicio.getNombre(), valorFormateado);
							}

							if (!esPrimera && !padreEncontrado) {
								generar = false;
							}

							if (generar) {
								at = new HashMap();

								at.put("NOMBRE", inicio.getNombre());
								at.put("TIPO", inicio.getTipo());

								if (inicio.getSeparador() != null) {
									at.put("SEPARADOR", inicio.getSeparador());
								}
								nombre = inicio.getNombre();
								tipo = inicio.getTipo();
								iye = _appendChild(iye,
										_creaElementoCampo(prop, document, "CAMPO", inicio.getNombreObjeto(), at, iye,
												valorFormateado),
										campo.getNombre());
							}
						}
					} else
					{
						// Here the element carries the name and type of each field in the list
						// rather than those of the CONDICION field. No filter is applied, and
						// nothing is cached under the CONDICION name.
						auxVector = new Vector();
						auxVector = inicio.getListaCamposFalse();
						j = auxVector.size();
						for (k = 0; k < j; k++) {
							campo2 = (DruidaCampo) auxVector.elementAt(k);
							valor = "";
							if (ht.get(campo2.getNombre()) != null) {
								valor = (String) ht.get(campo2.getNombre());
							} else {
								ht.put(campo2.getNombre(),
										sacaCampoSimpleValor(campo2, i, iye, document, campoFiltro2, valorFiltro2, generar, ht));
								valor = (String) ht.get(campo2.getNombre());
								if (campoFinal == null) {
									ht.put(campo2.getNombre(), valor);
								} else if (!campoFinal.equals(campo2.getNombre())) {
									ht.put(campo2.getNombre(), valor);
								}
							}
							if (valor == null) {
								valor = "";
							}

							valorFormateado = DOMManager.obtenFormato(campo2, valor);

							if (!esPrimera && !padreEncontrado) {
								generar = false;
							}

							if (generar) {
								at = new HashMap();

								at.put("NOMBRE", campo2.getNombre());
								at.put("TIPO", campo2.getTipo());

								if (campo2.getSeparador() != null) {
									at.put("SEPARADOR", campo2.getSeparador());
								}

								nombre = campo2.getNombre();
								tipo = campo2.getTipo();
								iye = _appendChild(iye,
										_creaElementoCampo(prop, document, "CAMPO", inicio.getNombreObjeto(), at, iye,
												valorFormateado),
										campo.getNombre());
							}
						}
					}

					return generar;

				} else
				{
					// A plain leaf is read, formatted and added by sacaCampoSimple, and
					// suppression outside the parent on later frames still applies.
					generar = sacaCampoSimple(inicio, i, iye, document, campoFiltro2, valorFiltro2, generar, ht);

					if (!esPrimera && !padreEncontrado) {
						generar = false;
					}

					return generar;
				}
			} else {
				return generar;
			}
		}
	}

	/**
	 * Reads one output value, adds it as a CAMPO element when generar allows, and then updates the
	 * continuation values, the end flag and the error state from that value. These updates run
	 * even when no element is added.
	 */
	private boolean sacaCampoSimple(DruidaCampo campo, Vector i, Object iye, Document document, String campoFiltro,
			String valorFiltro, boolean generar, HashMap ht) throws Exception {
		HashMap at;
		int j = i.size();
		int k = 0;
		int kk = 0;
		String valor = "";
		String valorFormateado = "";
		String nombre;

		// A cached value is reused, so a field that is named by several definitions in one frame
		// is read only once.
		if (ht.get(campo.getNombre()) != null) {
			valor = (String) ht.get(campo.getNombre());
		} else {
			// The depth is the length of the index path, so the subclass reads the value of the
			// current occurrence.
			valor = _getCampoSalida(campo, i, j);

			if (campoFinal == null) {
				ht.put(campo.getNombre(), valor);

			} else if (!campoFinal.equals(campo.getNombre())) {
				ht.put(campo.getNombre(), valor);
			}
		}
		nombre = campo.getTipo();
		valorFormateado = valor;

		valorFormateado = DOMManager.obtenFormato(campo, valor);

		if (elPadre != null) {

			if (!esPrimera) {
				if (!padreEncontrado) {
					generar = false;

				}
			}
		}

		// A row whose condition field has the cut value is not generated.
		if (campoFiltro != null) {
			if (campoFiltro.equals(campo.getNombre())) {
				if (valorFiltro.equals(valor)) {
					generar = false;
				}
			}
		}

		if (generar) {
			at = new HashMap();
			at.put("NOMBRE", campo.getNombre());
			at.put("TIPO", campo.getTipo());

			if (campo.getSeparador() != null) {
				at.put("SEPARADOR", campo.getSeparador());
			}
			Object hijoRow = null;

			_appendChild(iye, _creaElementoCampo(prop, document, "CAMPO", campo.getNombreObjeto(), at, iye, valorFormateado),
					null);
		}

		// The value read becomes the continuation value of every trama entry that points at this
		// field. Example: an entry K whose valorTrama is LAST, with LAST read as "0457", makes
		// meteCampo send "0457" for K in the next frame.
		int kk2 = CamposTrama.size();
		int z;
		for (z = 0; z < kk2; z++) {
			DruidaCampo campoTrama = (DruidaCampo) CamposTrama.elementAt(z);
			if (campoTrama.getValorTrama().equals(campo.getNombre())) {

				campoTrama.setValorCondicion(valor);
				CamposTrama.setElementAt(campoTrama, z);
			}

		}
		// Reading the end value stops the loop after the current frame.
		if (campo.getNombre().equals(campoFinal)) {
			if (valor.equals(valorFinal)) {
				hayMas = false;
			}

		}
		if (elPadre != null) {

			if (!esPrimera && !padreEncontrado) {
				generar = false;
			}
		}

		// Any RETORNO other than "B" records the error type and stops the loop after the current
		// frame.
		if (campo.getNombre().equals("RETORNO")) {
			if (!valor.equals("B")) {

				seGeneraError = true;
				strTipoDeError = valor;
			}
		}

		// The description comes from PARAMETROS_ERROR, or otherwise from the configured
		// description field.
		if (campo.getNombre().equals("PARAMETROS_ERROR")) {
			strDescripcionError = valor;
		}

		else if (prop.getDescErrorConector() != null && campo.getNombre().equals(prop.getDescErrorConector())) {


			strDescripcionError = valor;
		}

		if (prop.getCodErrorConector() != null && campo.getNombre().equals(prop.getCodErrorConector())) {

			strCodigoError = valor;
		}

		return generar;

	}

	/**
	 * Reads a value for CONCATENAR and CONDICION fields without using the cache or creating any
	 * element. The caller checks the cache and stores the result. The error state and continuation
	 * values are updated in the same way as in sacaCampoSimple.
	 */
	private String sacaCampoSimpleValor(DruidaCampo campo, Vector i, Object iye, Document document, String campoFiltro,
			String valorFiltro, boolean generar, HashMap ht) throws Exception {
		int j = i.size();
		int k = 0;
		int kk = 0;
		String valor = "";

		valor = _getCampoSalida(campo, i, j);

		if (campo.getNombre().equals("RETORNO")) {
			if (!valor.equals("B")) {

				seGeneraError = true;
				strTipoDeError = valor;
			}
		}

		if (campo.getNombre().equals("PARAMETROS_ERROR")) {
			strDescripcionError = valor;
		} else if (prop.getDescErrorConector() != null && campo.getNombre().equals(prop.getDescErrorConector())) {


			strDescripcionError = valor;
		}

		if (prop.getCodErrorConector() != null && campo.getNombre().equals(prop.getCodErrorConector())) {

			strCodigoError = valor;
		}


		int kk2 = CamposTrama.size();
		int z;
		for (z = 0; z < kk2; z++) {
			DruidaCampo campoTrama = (DruidaCampo) CamposTrama.elementAt(z);
			if (campoTrama.getValorTrama().equals(campo.getNombre())) {

				campoTrama.setValorCondicion(valor);
				CamposTrama.setElementAt(campoTrama, z);
			}

		}
		return valor;

	}


	/**
	 * Replaces the vector that meteCampo, getIndice and the output methods read and update.
	 */
	protected void setCamposTrama(Vector valor) {
		CamposTrama = valor;
	}


	protected void setCamposTramaValor(Vector valor) {
		CamposTramaValor = valor;
	}

	protected void setPropiedades(Propiedades valor) {
		prop = valor;
	}


	protected void setSeGeneraError(boolean valor) {
		seGeneraError = valor;
	}
}
