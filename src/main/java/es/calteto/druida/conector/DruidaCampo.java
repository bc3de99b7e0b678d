/*
 * Describes one field as mutable, serializable state: name, type, flags, size, occurrences,
 * positions, separators, condition data, nested field lists, a decimal count and an object name.
 * DruidaGestorConector._generaObjetoCampo reads the type and, for DECIMAL values, the decimal
 * count to reformat a value before writing it. Setters store their argument without checks, except
 * setNumDecimales, which parses text and fails with a descriptive message.
 */
package es.calteto.druida.conector;

import java.io.Serializable;
import java.util.Vector;

/**
 * Serializable, so the Vector fields are written with their contents, and every element they hold
 * must itself be serializable or serialization fails.
 */
public class DruidaCampo implements Serializable{
	private String nombre;
	private String tipo;
	private boolean obligatorio;
	private boolean literal;
	private int tamano;
	private int ocurrencias;
	
	private String strJDBC;
	private boolean esOUT;
	private Vector listaCampos;
	private String campoCond;
	private String valorCond;
	private String valorTrama;
	private String strAccesoOCS;
	private String claseFormato;
	/**
	 * Stays -1 until setPosicionEnRowset is called, so -1 means no rowset position is known.
	 */
	private int iPosiEnRowset = 0 - 1;
	private Vector listaCamposTrue;
	private Vector listaCamposFalse;
	private String valorLiteral;
	private String claseCondicion;
	private String separador;
	private String separadorRS;
	/**
	 * Count of trailing digits treated as decimals. It stays 0 until setNumDecimales parses a
	 * value, and with 0 a DECIMAL value gets no digits after the point.
	 */
	private int    numDecimales = 0;
	private int    iPosicionInicio = -1;
	private int    iPosicionFinal  = -1;

	/**
	 * Stays null unless setNomreObjeto is called; no other code shown here sets it.
	 */
	private String _NombreObjeto = null;
	
	/**
	 * Only ocurrencias gets a non-default value (1). Fields not listed here, such as nombre, tipo
	 * and valorLiteral, stay null.
	 */
	public DruidaCampo(){
		obligatorio     = false;
		tamano          = 0;
		ocurrencias     = 1;
		esOUT           = false;
		listaCampos     = null;
		literal         = false;
		claseFormato    = null;
		claseCondicion  = null;
		listaCamposTrue = null;
		listaCamposFalse= null;
		separador       = null;
		separadorRS     = null;
	}
	
	public String getAccesoOCS(){
		return strAccesoOCS;
	}
	
	public String getCampoCondicion(){
		return campoCond;
	}

	public String getClaseCondicion(){
		return claseCondicion;
	}
	
	public String getFormato(){
		return claseFormato;
	}


	public String getJDBC(){
		return strJDBC;
	}
	

	public Vector getListaCampos(){
		return listaCampos;
	}

	public Vector getListaCamposFalse(){
		return listaCamposFalse;
	}

	public Vector getListaCamposTrue(){
		return listaCamposTrue;
	}

	public boolean getLiteral(){
		return literal;
	}
    
	public String getNombre(){
		return nombre;
	}

	public String getNombreObjeto(){
		return _NombreObjeto;
	}
	
	public int getNumDecimales(){
		return this.numDecimales;
	}
	
	public boolean getOUT(){
		return esOUT;
	}

	public boolean getObligatorio(){
		return obligatorio;
	}

	public int getOcurrencias(){
		return ocurrencias;
	}
	
	public int getPosicionEnRowset(){
		return iPosiEnRowset;
	}
	
	public int getPosicionFinal(){
		return iPosicionFinal;
	}
	
	public int getPosicionInicio(){
		return iPosicionInicio;
	}

	public String getSeparador(){
		return separador;
	}

	public String getSeparadorRS(){
		return separadorRS;
	}
	
	public int getTamano(){
		return tamano;
	}

	public String getTipo(){
		return tipo;
	}

	public String getValorCondicion(){
		return valorCond;
	}
	
	public String getValorLiteral(){
		return valorLiteral;
	}
	
	public String getValorTrama(){
		return valorTrama;
	}
	
	
	public void setAccesoOCS(String strAccesoOCS){
		this.strAccesoOCS = strAccesoOCS;
	}

	public void setCampoCondicion(String campoCond){
		this.campoCond = campoCond;
	}

	public void setClaseCondicion(String claseCondicion){
		this.claseCondicion = claseCondicion;
	}
	
	public void setFormato(String claseFormato){
		this.claseFormato = claseFormato;
	}

	public void setJDBC(String strJDBC){
		this.strJDBC = strJDBC;
	}
	
	/**
	 * Stores the reference as given. Any non-null list, even an empty one, makes toString print
	 * the list instead of name and type.
	 */
	public void setListaCampos(Vector listaCampos){
		this.listaCampos = listaCampos;
	}
	
	public void setListaCamposFalse(Vector listaCamposFalse){
		this.listaCamposFalse = listaCamposFalse;
	}
	
	public void setListaCamposTrue(Vector listaCamposTrue){
		this.listaCamposTrue = listaCamposTrue;
	}
	
	public void setLiteral(boolean literal){
		this.literal = literal;
	}

	public void setNombre(String nombre){
		this.nombre = nombre;
	}

	public void setNombreObjeto(String _NombreObjeto){
		this._NombreObjeto = _NombreObjeto;
	}
	
	/**
	 * Takes the count as text, so it can be passed straight from an attribute value. "2" stores 2.
	 * Input such as null, "", " 2" or "2.5" fails to parse, and the field then keeps its previous
	 * value. A negative text such as "-1" is accepted and stored.
	 */
	public void setNumDecimales(String valor)throws Exception{
		try{
			this.numDecimales = new Integer(valor).intValue();
		}catch (Exception ex){
			// The parse exception is replaced by one that names the DECIMALES attribute, and the
			// original cause is not attached to it.
			throw new Exception("Debe definir correctamente el atributo DECIMALES dentro de un CAMPO de tipo DECIMAL");
		}
	}

	public void setOUT(boolean esOUT){
		this.esOUT = esOUT;
	}
	
	public void setObligatorio(boolean obligatorio){
		this.obligatorio = obligatorio;
	}
	
	public void setOcurrencias(int ocurrencias){
		this.ocurrencias = ocurrencias;
	}

	public void setPosicionEnRowset(int iPosiEnRowset){
		this.iPosiEnRowset = iPosiEnRowset;
	}

	public void setPosicionFinal(int iPosicionFinal){
		this.iPosicionFinal = iPosicionFinal;
	}
	
	public void setPosicionInicio(int iPosicionInicio){
		this.iPosicionInicio = iPosicionInicio;
	}

	public void setSeparador(String separador){
		this.separador = separador;
	}
	
	public void setSeparadorRS(String separadorRS){
		this.separadorRS = separadorRS;
	}
	
	public void setTamano(int tamano){
		this.tamano = tamano;
	}
	
	public void setTipo(String tipo){
		this.tipo = tipo;
	}
	
	public void setValorCondicion(String valorCond){
		this.valorCond = valorCond;
	}
	
	public void setValorLiteral(String valorLiteral){
		this.valorLiteral = valorLiteral;
	}
	
	public void setValorTrama(String valorTrama){
		this.valorTrama = valorTrama;
	}
	
	/**
	 * Without a nested list this gives "nombre:tipo", for example "total:DECIMAL". With one it
	 * gives the Vector's text, which calls toString on each element, so nested fields print
	 * recursively.
	 */
	public String toString(){
		if (getListaCampos() == null){
			return getNombre() + ":" + getTipo();
		}
		else{
			return getListaCampos().toString();
		}
	}
	
}
