/*
 * Holds the description of one field as plain mutable state: name, type, flags, size, occurrence
 * count, positions, separators, condition data and nested field lists. The constructor sets the
 * defaults, each setter stores its argument without checks, and each getter returns what was
 * stored. The only logic is toString, which prints either the field itself or its nested list.
 */
package es.calteto.druida.conector;

import java.util.Vector;

public class Campo{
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
	 * Starts at -1 (written as 0 - 1) until setPosicionEnRowset stores a real position, so -1
	 * means no position has been set.
	 */
	private int iPosiEnRowset = 0 - 1;
	private Vector listaCamposTrue;
	private Vector listaCamposFalse;
	private String valorLiteral;
	private String claseCondicion;
	private String separador;
	private String separadorRS;
	/**
	 * Start and end positions also start at -1 and keep it until their setters are called.
	 */
	private int  iPosicionInicio = -1;
	private int  iPosicionFinal  = -1;
	
	/**
	 * Only ocurrencias gets a non-default value (1). Fields not named here, such as nombre, tipo
	 * and strJDBC, stay null, and iPosiEnRowset keeps its initializer of -1.
	 */
	public Campo(){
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
	
	/**
	 * Returns the stored Vector reference, so changes made through it are seen by this object and
	 * by its toString.
	 */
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
	 * Stores the reference as given. Any non-null list, even an empty one, switches toString to
	 * the list form.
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
	
	public void setOUT(boolean esOUT){
		this.esOUT = esOUT;
	}

	public void setObligatorio(boolean obligatorio){
		this.obligatorio = obligatorio;
	}
	
	/**
	 * Any int is stored, including zero or negative counts, and it replaces the default of 1.
	 */
	public void setOcurrencias(int ocurrencias){
		this.ocurrencias = ocurrencias;
	}

	/**
	 * No range check: a negative value, including the initial -1, is stored as given.
	 */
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
	 * With no nested list the result is name and type joined by a colon, for example
	 * "importe:DECIMAL", or "null:null" when neither was set. With a list, Vector.toString calls
	 * toString on each element, so nested fields print recursively, for example "[a:STRING,
	 * b:INTEGER]".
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
