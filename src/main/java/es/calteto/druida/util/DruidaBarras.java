/*
 * Turns a pipe-separated chart string into the data for a paged bar chart drawn on a logarithmic
 * pixel scale. The constructor does all the work: it parses a title and value@name pairs into
 * arrays indexed from 1, picks an axis top from a ten-bucket histogram of the values, derives ten
 * grid lines with their pixel heights, and splits the bars into screens of nine. The getters then
 * read those results; the per-bar and per-line ones take 1-based indexes, and getiTamBarraPixels
 * scales one bar against the same axis top as the grid lines.
 */
package es.calteto.druida.util;

import es.calteto.druida.DruidaConectorException;

import java.util.StringTokenizer;
import java.util.Vector;

public class DruidaBarras {

	private String sOpcionMenu = "";

	private Vector vGrafResTotal;

	private Vector vGrafRes;

	private int iNumBarras = 0;

	/**
	 * Scratch value that only getiTamBarraPixels writes, overwritten on every call.
	 */
	private double dTamBarraPixels;

	/**
	 * Parsed bar values; slot 0 holds a placeholder 0, so bar i sits at index i.
	 */
	private double[] iValoresColum = null;

	private String[][] sValoresColum = null;

	private Vector vValoresBarras;

	private String[][] sNombresColum = null;

	private Vector vNombresBarras;

	private int iSumaValoresColum;

	private String[] sNombreColum4;

	private String[] sNombreColum;

	private String sNombrePLDetalle;

	private String sNombrePLDesglose;

	private String[][] sNombreParametrosPLs;

	private Vector vNombreParametrosPLs;

	private String sTituloCabeceraGeneral;

	private String sParametroSubirNivel;

	private String[][] sEsDesglosable;

	private Vector vEsDesglosable;


	private double iMax = 0;

	/**
	 * Axis top, at least 100; it is the denominator base of every log-scale pixel height.
	 */
	private double iIntervaloMul10;

	private int[] iValorPixLineas;

	private double[] iValorNumLineas;

	private Vector vGraficos, vDatos;

	/**
	 * Current screen number, 1-based.
	 */
	private String sPantallaActual = "1";

	private int iBarrasPantalla = 9;

	private int iNumPantallas;

	/**
	 * Per-screen first bar (1-based) and bar count, indexed by screen number minus 1.
	 */
	private int iColumInicioPantalla[];

	private int[] iNumColumPorPantalla;

	private int iColumInicioPantallaActual;

	private int iNumColumPorPantallaActual;

	private int iEstructuraBuzones = 1;

	String sPLaUtilizar;

	String sParametrosPLaUtilizar;

	String sDetalleGeneralDesactivado = "SI";


	private Vector vOutFecha = null;

	private String sFechaSistema = "";

	private Vector vOutUsua = null;

	private String sUsua = "";

	/**
	 * sPagina becomes the title and sCharts holds bars as value@name joined by |; a value
	 * Double.parseDouble rejects throws NumberFormatException, and a bar token without @ makes
	 * nextToken throw NoSuchElementException.
	 */
	public DruidaBarras(String sPagina, String sCharts) throws Exception {
		this.vGraficos = new Vector();

		String sVectorGraficos = sPagina + "|";
		sVectorGraficos += sCharts;

		if (sVectorGraficos.equals("0")
				|| sVectorGraficos.equals(""))
			throw new DruidaConectorException(
					"No hay datos que mostrar en el gr\u00e1fico");
		
		
		if (this.vGraficos != null){
						
			int contador = 0;
			// StringTokenizer drops empty tokens, so "T||5@a" yields just the title and one bar.
			StringTokenizer stTokenGraficos = new StringTokenizer(sVectorGraficos ,"|");
			
			// The first token is the title, so the bar count is one less; a title alone gives 0
			// and throws.
			this.iNumBarras = stTokenGraficos.countTokens() - 1 ;
	
			if (iNumBarras == 0){
				throw new DruidaConectorException(
				"No hay datos que mostrar en el gr\u00e1fico");
			}
			
			// countTokens is read before any token is consumed, so each array gets iNumBarras+1
			// slots, with slot 0 filled by the placeholders below.
			this.iValoresColum = new double[stTokenGraficos.countTokens()];
			this.sNombreColum4 = new String[stTokenGraficos.countTokens()];
			this.sNombreColum = new String[stTokenGraficos.countTokens()];
			this.sNombreParametrosPLs = new String[stTokenGraficos.countTokens()][1];
			this.sValoresColum = new String[stTokenGraficos.countTokens()][1];
			this.sNombresColum = new String[stTokenGraficos.countTokens()][1];
			this.sEsDesglosable = new String[stTokenGraficos.countTokens()][1];
			
			this.iValoresColum[0] = 0;
			this.sNombreColum4[0] = "";
			this.sNombreColum[0] = "";
			this.sNombreParametrosPLs[0][0] = "";
			this.sValoresColum[0][0] = "";
			this.sNombresColum[0][0] = "";
			this.sEsDesglosable[0][0] = "";
			
			while(stTokenGraficos.hasMoreTokens()){
				
				String sTmp = stTokenGraficos.nextToken();
				StringTokenizer stTmp = new StringTokenizer(sTmp ,"@");
				
				if(contador == 0)
					this.sTituloCabeceraGeneral = sTmp;
				else{
					// Only the first two @-parts of a bar are read; any further parts are ignored.
					sValoresColum[contador][0] = stTmp.nextToken();
					iValoresColum[contador] = Double.parseDouble(sValoresColum[contador][0]);
					sNombreColum4[contador] = stTmp.nextToken();
				}
				
				contador++;
			}
			
			this.vNombreParametrosPLs = toVector(sNombreParametrosPLs);
			this.vValoresBarras = toVector(sValoresColum);
			this.vNombresBarras = toVector(sNombresColum);
			this.vEsDesglosable = toVector(sEsDesglosable);
			
		}
		else{
			this.vGraficos = new Vector();
		}

		this.vGrafResTotal = new Vector();
				
		this.vGrafRes = new Vector();

		// Labels longer than 31 characters are cut to their first 30; vGrafResTotal is empty at
		// this point, so the loop runs zero times here.
		String[][] sGrafRes = new String[vGrafResTotal.size()][2 ];
		for (int i = 0; i < vGrafResTotal.size(); i++) {
			sGrafRes[i][0] = ij(vGrafResTotal, i, 0);
			if (ij(vGrafResTotal, i, 1).length() > 31) {
				sGrafRes[i][1] = ij(vGrafResTotal, i, 1).substring(0,30);
			}
			else {
				sGrafRes[i][1] = ij(vGrafResTotal, i, 1);
			}
		}

		vGrafRes = toVector(sGrafRes);
		
		this.vOutFecha = new Vector();
		
		String tempFecha = "0";


		// iMax starts at 0, so when every value is zero or negative it stays 0.
		for (int i = 1; i <= iNumBarras; i++) {
			if (iValoresColum[i] > iMax)
				iMax = iValoresColum[i];
		}


		float parte = (float) this.iMax / 10f;
		int[] histograma = new int[10];
		histograma[0] = 0;
		histograma[1] = 0;
		histograma[2] = 0;
		histograma[3] = 0;
		histograma[4] = 0;
		histograma[5] = 0;
		histograma[6] = 0;
		histograma[7] = 0;
		histograma[8] = 0;
		histograma[9] = 0;

		// Bucket i counts values in (i*parte, (i+1)*parte]; values of zero or less land in none.
		// With iMax 100, a value of 55 falls in bucket 5.
		for (int i = 0; i < 10; i++) {
			for (int j = 1; j <= iNumBarras; j++) {
				if (this.iValoresColum[j] > ((i * parte))
						&& this.iValoresColum[j] <= ((i + 1) * parte))
					histograma[i]++;
			}
		}

		double iAux = 0;
		for (int i = 1; i <= 10; i++) {
			// Each term is divided as a double, so small buckets still count; with 10 bars and 3 in
			// bucket 5 this adds 5*3/10 = 1.5.
			iAux += (double) i * histograma[i - 1] / iNumBarras;
		}

		// iAux is the mean bucket number (1 to 10), so this is twice that mean times iMax/10: with
		// iMax 1000 and every bar in the top bucket, iAux is 10 and iIntervalo 2000.
		double iIntervalo = 2 * (((iAux) * this.iMax) / 10);

		// The division is in doubles, so a value that is not a multiple of 100 is shifted up by
		// 100 rather than rounded: 250 becomes (2.5+1)*100 = 350.
		if (iIntervalo % 100 == 0)
			iIntervaloMul10 = iIntervalo;
		else
			iIntervaloMul10 = (iIntervalo / 100 + 1) * 100;

		// The floor of 100 keeps the log denominator below positive and nonzero.
		if(iIntervaloMul10 < 100)
			iIntervaloMul10 = 100;
		
		double iIntervalo2 = (iIntervaloMul10 / 10);

		// Grid lines sit at tenths of the axis top: with 1000 they run 100, 200, up to 1000.
		this.iValorNumLineas = new double[10];
		for (int i = 0; i < 10; i++) {
			iValorNumLineas[i] = iIntervalo2 * (i + 1);
		}

		this.iValorPixLineas = new int[10];
		for (int i = 0; i < 10; i++) {

			// Same log scale as the bars, less 20 pixels: with top 1000 the 100 line gives 250*2/3
			// ≈ 166.7, rounded to 167, minus 20 = 147; the top line always lands at 230.
			double iValorTmp = 250 * Math.log(iValorNumLineas[i])
					/ Math.log(this.iIntervaloMul10);

			iValorPixLineas[i] = (int) (Math.round(iValorTmp) - 20);

			
		}



		// Ceiling division by nine: 20 bars need 3 screens.
		if ((iNumBarras % iBarrasPantalla) == 0)
			iNumPantallas = (int) iNumBarras / iBarrasPantalla;
		else {
			iNumPantallas = (int) iNumBarras / iBarrasPantalla + 1;
		}

		// A screen number past the last resets to the first and sets iEstructuraBuzones to 0.
		if (Integer.parseInt(sPantallaActual) > iNumPantallas) {
			sPantallaActual = "1";
			this.iEstructuraBuzones = 0;
		}

		if (iNumPantallas == 1) {
			iColumInicioPantalla = new int[iNumPantallas];
			iNumColumPorPantalla = new int[iNumPantallas];
			iColumInicioPantalla[0] = 1;
			iNumColumPorPantalla[0] = iNumBarras;
		} else {
			// iResto is the 1 to 9 bars left for the last screen; the last two screens share
			// iResto+9 bars, the earlier one taking the extra bar when the total is odd: 20 bars
			// give iResto 2, so 11 splits into 6 and 5.
			int iResto = iNumBarras - iBarrasPantalla * (iNumPantallas - 1);
			int iPantallaUno, iPantallaDos, iUltPantalla;
			int iColumInicio = 0;

			iUltPantalla = 0;
			iPantallaUno = 0;
			iPantallaDos = 0;

			if (((iResto + iBarrasPantalla) % 2) == 0) {
				iPantallaUno = ((iResto + iBarrasPantalla) / 2);
				iPantallaDos = ((iResto + iBarrasPantalla) / 2);
			} else {
				iPantallaUno = ((iResto + iBarrasPantalla) / 2 + 1);
				iPantallaDos = ((iResto + iBarrasPantalla) / 2);
			}

			iColumInicioPantalla = new int[iNumPantallas];
			iNumColumPorPantalla = new int[iNumPantallas];

			// Each start is the previous start plus its count; screens before the last two hold 9
			// bars, so 20 bars give starts 1, 10, 16 with counts 9, 6, 5, and 10 bars give starts
			// 1 and 6 with 5 each.
			for (int i = 0; i < iNumPantallas; i++) {

				if ((i == (iNumPantallas - 1)) && (i == 0)) {
					iColumInicioPantalla[i] = 1;
					iNumColumPorPantalla[i] = iBarrasPantalla;
				} else if ((i == (iNumPantallas - 1)) && (i != 0)) {
					iColumInicioPantalla[i] = iColumInicioPantalla[i - 1]
							+ iNumColumPorPantalla[i - 1];
					iNumColumPorPantalla[i] = iPantallaDos;
				} else if ((i == (iNumPantallas - 2)) && (i == 0)) {

					iColumInicioPantalla[i] = 1;
					iNumColumPorPantalla[i] = iPantallaUno;
				} else if ((i == (iNumPantallas - 2)) && (i != 0)) {
					iColumInicioPantalla[i] = iColumInicioPantalla[i - 1]
							+ iNumColumPorPantalla[i - 1];
					iNumColumPorPantalla[i] = iPantallaUno;
				} else {
					if (i == 0) {
						iColumInicioPantalla[i] = 1;
						iNumColumPorPantalla[i] = iBarrasPantalla;
					} else {
						iColumInicioPantalla[i] = iColumInicioPantalla[i - 1]
								+ iNumColumPorPantalla[i - 1];
						iNumColumPorPantalla[i] = iBarrasPantalla;

					}
				}
			}
		}

		// The 1-based screen number picks its slot in the per-screen arrays.
		this.iColumInicioPantallaActual = this.iColumInicioPantalla[Integer
				.parseInt(sPantallaActual) - 1];
		this.iNumColumPorPantallaActual = this.iNumColumPorPantalla[Integer
				.parseInt(sPantallaActual) - 1];


		return;

	}

	
	
	public int getiColumInicioPantallaActual(){
		return this.iColumInicioPantallaActual;
	}

	public int getiEstructuraBuzones(){
		return this.iEstructuraBuzones;
	}
	
	public int getiNumColumPorPantallaActual(){
		return this.iNumColumPorPantallaActual;
	}
		
	public int getiNumColumTotal(){
		return this.iNumBarras;
	}
	
	public int getiNumBarras(){
		return this.iNumBarras;
	}

	public int getiNumPantallas(){
		return this.iNumPantallas;
	}

	public int getiPantallaActual(){
		return Integer.parseInt(this.sPantallaActual);
	}

	/**
	 * iColum is 1-based; index 0 returns the placeholder 0.
	 */
	public double getiTamBarraNum(int iColum){
		return this.iValoresColum[iColum];
	}
	
	/**
	 * A value of 0 returns 0 pixels and a value equal to the axis top gives 250; heights above 300
	 * become 301, a value of 1 (log 0) becomes 1, values between 0 and 1 give negative heights,
	 * and a negative value yields NaN, which Math.round turns into 0.
	 */
	public int getiTamBarraPixels(int iColum){

        if (this.iValoresColum[iColum]==0){
        	return 0;
        }
		else{
			dTamBarraPixels = (250 * Math.log(this.iValoresColum[iColum]))
					/ Math.log(this.iIntervaloMul10);
		}
        
		if (dTamBarraPixels > 300)
			dTamBarraPixels = 301;
		if (dTamBarraPixels == 0)
			dTamBarraPixels = 1;        
	
		return (int) Math.round(dTamBarraPixels);
	}

	/**
	 * iLinea runs from 1 to 10; the arrays are 0-based.
	 */
	public double getiValorNumLineas(int iLinea){
		return iValorNumLineas[iLinea - 1];
	}

	public int getiValorPixLineas(int iLinea){
		return iValorPixLineas[iLinea - 1];
	}
	
	public String getsDetalleGeneralDesactivado(){
		return this.sDetalleGeneralDesactivado;
	}

	public String getsEsDesglosable(int iColum){
		return sEsDesglosable[iColum][0];
	}

	public String getsFechaSistema(){
		return this.sFechaSistema;
	}

	public String getsNombreColum(int iColum){
		return sNombreColum[iColum];
	}
	
	public String getsNombreColum4(int iColum){
		return sNombreColum4[iColum];
	}

	public String getsNombrePLDesglose(){
		return this.sNombrePLDesglose;
	}
	
	public String getsNombrePLDetalle(){
		return this.sNombrePLDetalle;
	}
	
	public String getsOpcionMenu(){
		return this.sOpcionMenu;
	}

	public String getsPLaUtilizar(){
		return this.sPLaUtilizar;
	}

	public String getsParametroSubirNivel(){
		return this.sParametroSubirNivel;
	}
	
	public String getsParametrosPLaUtilizar(){
		return this.sParametrosPLaUtilizar;
	}


	public String getsSumaValoresColum(){
		return (Integer.toString(iSumaValoresColum));
	}

	public String getsTituloCabeceraGeneral(){
		return this.sTituloCabeceraGeneral;
	}

	public String getsUsua(){
		return this.sUsua;
	}

	public Vector getvEsDesglosable(){
		return this.vEsDesglosable;
	}

	public Vector getvGrafRes(){
		return this.vGrafRes;
	}

	public Vector getvNombreBarras(){
		return this.vNombresBarras;
	}

	public Vector getvNombreParametrosPLs(){
		return this.vNombreParametrosPLs;
	}

	public Vector getvValoresBarras(){
		return this.vValoresBarras;
	}
	
	/**
	 * Each element of v must be a Vector of Strings; a null v gives null and indexes out of range
	 * return an error text instead of throwing.
	 */
	public static String ij(Vector v, int i, int j){

		if (v == null)
		    return null;
		
	    if (i < 0 || i >= v.size() || j < 0
		    || j >= ((Vector) v.elementAt(i)).size())
		return "Glob.ij(): Error de indexado";

	    return  (String)((Vector) v.elementAt(i)).elementAt(j);
	}
	
	
	/**
	 * Element order is kept and each array entry, such as a String[] row, is added as the element
	 * itself; a null array gives null rather than an empty Vector.
	 */
	public Vector toVector(Object[] a){

		Vector v = new Vector();
	
		if (a == null)
	    return null;
		
		for (int i = 0; i < a.length; i++)
	    v.addElement(a[i]);
	    	
		return v;
	    
	}
	
					

}
