/*
 * Turns a GRAFICO tag and its ROWSET into a bar-chart page built as DOM elements. AnalizaTAG must
 * run first: it copies the GRAFICO attributes into fields and packs the rows of the first ROWSET
 * into misDatos. obtenDOM then hands misDatos to DruidaBarras, which supplies the column count,
 * scale lines, bar heights, values and names for the current screen. With that data it builds a
 * header, a user strip, a background strip, a title bar, up to ten scale lines and one absolutely
 * positioned block per bar, keeping most nodes in a Vector and reaching them by fixed index. When
 * DruidaBarras reports -1 columns, it returns only a header holding hidden variables.
 */
package es.calteto.druida.util;

import es.calteto.druida.dom.DOMManager;
import es.calteto.druida.parser.ParserBase;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * State passes from AnalizaTAG to obtenDOM only through these fields. If obtenDOM runs first, the
 * fields keep their initial values, and the chart path then fails on the empty xinicio text with
 * the "no numérico" exception.
 */
public class DruidaGrafico 
{
    /**
     * Rebuilt by every obtenDOM call from strDrTitulo and misDatos. Every height, value, name,
     * screen number and start column used in drawing comes from its getters.
     */
    private DruidaBarras obUiDatos;    								// objeto con información a mostrar
    /**
     * Written as the nombre attribute of the root FORMULARIO element in both output forms.
     */
    private String strDrNombre = "";            					// nombre gráfico
    /**
     * Passed to DruidaBarras as its title. The heading that is shown comes back through
     * getsTituloCabeceraGeneral, not from this field directly.
     */
    private String strDrTitulo = "";                                // Titulo gráfico
    /**
     * Parsed as an int only when the current screen has more than one column, and then split
     * evenly among the columns. Empty, non-numeric or zero text makes obtenDOM throw.
     */
    private String strDrAncho = "";                                 // Ancho gráfico
    /**
     * Must parse as an int every time the chart is drawn. This holds even for 2 or 3 columns,
     * where the parsed value is then replaced by 80 or 60.
     */
    private String strDrXInicio = "";                               // X inicio gráfico
    /**
     * Inserted verbatim as the left offset in px of the General title layer. It is never parsed,
     * so whatever text it holds ends up in the style string.
     */
    private String strDrXTitulo = "";                               // X Cabecera Título
    private String strDrYCorte = "";
    /**
     * Format pattern passed to DOMManager.obtenFormato for each bar value. When it is null, the
     * Double.toString text is shown as is.
     */
    private String formato = "";                                 	// Formato a mostrar
    /**
     * Scale lines and their numbers are attached to the page only when this equals "S" exactly,
     * compared case-sensitively.
     */
    private String conregla = "S";                                 	// Con regla a mostrar    
    /**
     * Text of the top attribute as read. If it does not parse, this field keeps that text while
     * iTop keeps its previous value.
     */
    private String strTop = "60";                                // Top de la ventana
    /**
     * Font size text written into each bar's name label. obtenDOM uses this string, so text that
     * failed to parse as an int is still written out.
     */
    private String strFontPie = "2";                               // Tamaño de fuente del pie de las barras
    /**
     * Set only when fontpie parses. obtenDOM reads strFontPie for the label size.
     */
    private int iFontPie = 2;
    /**
     * Vertical offset in px for the chart. The baseline of bars and scale lines is 340 + iTop, so
     * the default 60 puts it at 400.
     */
    private int iTop = 60;
    
    /**
     * Source document whose GRAFICO attributes and first ROWSET AnalizaTAG reads. obtenDOM builds
     * into a different document obtained from the parser.
     */
    private Document docAnaliza;
    /**
     * This holds the rows packed as "valor@nombre|" for each row in order, as DruidaBarras reads
     * them. For example, rows (A,5) and (B,7) give "5@A|7@B|". It stays empty when there is no
     * ROWSET.
     */
    private String misDatos;
    

    /**
     * Only stores the source document and empties misDatos. No attribute is read until AnalizaTAG
     * runs.
     */
    public DruidaGrafico(Document docAnaliza)
    {
    	this.misDatos="";
    	this.docAnaliza=docAnaliza;
    }

    /**
     * Copies the GRAFICO attributes into fields and rebuilds misDatos from the first ROWSET. An
     * exception while reading nombre, titulo, ancho, xinicio or xtitulo propagates and leaves
     * misDatos as it was. formato, escala, top and fontpie each have their own fallback.
     */
    public void AnalizaTAG(ParserBase antlrParser) throws Exception
    {        
        // Obtenemos todos  atributos del Tag Grafico
        strDrNombre = DOMManager.verAtributo("GRAFICO", "nombre", docAnaliza);        //Nombre del form
        // These reads have no catch, so an exception here stops the method before the ROWSET is
        // read.
        strDrTitulo = DOMManager.verAtributo("GRAFICO", "titulo", docAnaliza);     //Titulo
        strDrAncho = DOMManager.verAtributo("GRAFICO", "ancho", docAnaliza);        //Ancho del form
        strDrXInicio = DOMManager.verAtributo("GRAFICO", "xinicio", docAnaliza);        //X incio
        strDrXTitulo = DOMManager.verAtributo("GRAFICO", "xtitulo", docAnaliza);        //X titulo
        // A failure here sets null, and only null makes obtenDOM skip DOMManager.obtenFormato. Any
        // string, including an empty one, is passed to it.
        try { formato          = DOMManager.verAtributo("GRAFICO", "formato", docAnaliza); }                   
        catch(Exception e) { formato = null; }
        // The fallback "S" keeps the scale visible when escala cannot be read.
        try { conregla          = DOMManager.verAtributo("GRAFICO", "escala", docAnaliza); }                   
        catch(Exception e) { conregla = "S"; }
        // strTop is assigned before parseInt runs. Text such as "abc" therefore leaves strTop as
        // "abc" and iTop unchanged, 60 on a fresh instance, because the catch is empty.
        try { strTop        = DOMManager.verAtributo("GRAFICO", "top", docAnaliza); iTop        = Integer.parseInt(strTop); }                   
        catch(Exception e) { }
        // Same pattern as top: a failed parse keeps the previous iFontPie, but strFontPie already
        // holds the new text, and obtenDOM writes that text.
        try { strFontPie    = DOMManager.verAtributo("GRAFICO", "fontpie", docAnaliza); iFontPie = Integer.parseInt(strFontPie); }                   
        catch(Exception e) { }

        // Replaced when a ROWSET exists. Otherwise nothing below reads it.
        Vector vecRowDatos = new Vector();
      	//Analizamos el rowset para obtener todas las series a mostrar
        NodeList nlROWSET =  docAnaliza.getElementsByTagName("ROWSET");       
        // Without a ROWSET, misDatos is left as it was: empty after construction, or the rows from
        // an earlier call on this instance.
        if(nlROWSET.getLength() > 0)
        {

            // Only the first ROWSET in document order is read. Each entry of the returned Vector
            // is taken as a row Vector whose element 0 is the name and element 1 the value, both
            // cast to String, so any other element type throws ClassCastException.
            vecRowDatos =  DOMManager.getVectorRowset("kk", (Element)nlROWSET.item(0));        //Cargamos todo en una matriz          

            // Reset before packing, so a second call does not append to rows left by an earlier
            // one.
            misDatos = "";
            Vector auxFila;
            int tfilas=vecRowDatos.size();
            // Row order is kept, so the first row becomes the first segment of the packed string.
            for(int i=0; i<tfilas; i++)
            {
            	// A row with fewer than two elements throws ArrayIndexOutOfBoundsException from
            	// elementAt.
            	auxFila=(Vector)vecRowDatos.elementAt(i);
            	String nombre=(String)auxFila.elementAt(0);
            	String valor=(String)auxFila.elementAt(1);
            	// The value comes first, then "@", the name and "|" as terminator. A name or value
            	// that itself contains "@" or "|" is written with no escaping.
            	misDatos=misDatos+valor+"@"+nombre+"|";
            }
        }
    }

    /**
     * Builds and returns the FORMULARIO element for the current screen of bars. Nodes are added to
     * vecDOM and reached by position, so every index below assumes each earlier addElement call
     * happened in exactly this order. On the chart path the root is also appended to doc after the
     * bar loop, just before it is returned.
     */
    public Element obtenDOM(ParserBase antlrParser) throws Exception
    {
        // Holds the runs of spaces written as text nodes in the background cell and the title
        // cell.
        String Blanco;
        int iLineas = 0, i, topBarra;
        // With one column this is the bar width used for the spacers and the base image. The top
        // face image is 13 px narrower, 682.
        int inAnchoTotalBarra = 695;		       //Ancho de la barra cuando hay una sola columna

        // Number of bars on this screen, taken from getiNumColumPorPantallaActual. It drives both
        // the width split and the bar loop.
        int iColum;

        // Every node created in the header and bar sections goes in here in creation order and is
        // later looked up by position. The fixed indexes 0 to 69 and the per-bar offsets must
        // therefore stay in step with the addElement calls.
        Vector vecDOM = new Vector();       // Contenedor.
        // Shown after "v" in the header text. It is "1.0" on every path that reaches that text
        // node.
        String sVerJavascript = "1.0";
        Blanco = "";
        String temporal = "";    	// Auxiliar general
        // Holds the last bar value label. Besides being the label text, its length sets how far
        // the next bar is shifted right.
        String cadenaformato = "";

        // All nodes below are created by this document, as DOM requires for nodes that are later
        // inserted into it.
        Document doc = antlrParser.crearDocumento();
        

        // DruidaBarras parses misDatos here, and whatever it throws is rethrown unchanged. Its
        // getiNumColumTotal result then picks the output: -1 gives only hidden variables, any
        // other value draws the chart.
        try
        {
            //Instanciamos objeto parsea-datos
            obUiDatos = new DruidaBarras(strDrTitulo, misDatos);
        } catch (Exception e)
        {
            throw e;
        }
       //Elemento raíz del formulario
        vecDOM.addElement(doc.createElement("FORMULARIO"));
        ((Element) vecDOM.elementAt(0)).setAttribute("nombre", strDrNombre);

        // Verificar NumerColumTotal. En el caso que no existan datos, solo se generan
        // las variables ocultas
        if (obUiDatos.getiNumColumTotal() == -1)
        {
            // Capa Cabecera
            vecDOM.addElement(doc.createElement("DIV"));
            ((Element) vecDOM.elementAt(1)).setAttribute("id", "Cabecera");
            ((Element) vecDOM.elementAt(1)).setAttribute("style", "position:absolute; left:0px; top:0px; z-index:0");
            ((Element) vecDOM.elementAt(0)).appendChild((Element) vecDOM.elementAt(1));
            // Variable hPLaUtilizar
            vecDOM.addElement(doc.createElement("VAR"));
            ((Element) vecDOM.elementAt(2)).setAttribute("nombre", "hPLaUtilizar");
            ((Element) vecDOM.elementAt(2)).setAttribute("valor", "");
            ((Element) vecDOM.elementAt(1)).appendChild((Element) vecDOM.elementAt(2));
            // Variable hParametrosPLaUtilizar
            vecDOM.addElement(doc.createElement("VAR"));
            ((Element) vecDOM.elementAt(3)).setAttribute("nombre", "hParametrosPLaUtilizar");
            ((Element) vecDOM.elementAt(3)).setAttribute("valor", "");
            ((Element) vecDOM.elementAt(1)).appendChild((Element) vecDOM.elementAt(3));
            //Variable hPLaUtilizarDetalle
            vecDOM.addElement(doc.createElement("VAR"));
            ((Element) vecDOM.elementAt(4)).setAttribute("nombre", "hPLaUtilizarDetalle");
            ((Element) vecDOM.elementAt(4)).setAttribute("valor", "");
            ((Element) vecDOM.elementAt(1)).appendChild((Element) vecDOM.elementAt(4));
            //Variable hParametrosPLaUtilizarDetalle
            vecDOM.addElement(doc.createElement("VAR"));
            ((Element) vecDOM.elementAt(5)).setAttribute("nombre", "hParametrosPLaUtilizarDetalle");
            ((Element) vecDOM.elementAt(5)).setAttribute("valor", "");
            ((Element) vecDOM.elementAt(1)).appendChild((Element) vecDOM.elementAt(5));
            //Variable hTotalSeries
            vecDOM.addElement(doc.createElement("VAR"));
            ((Element) vecDOM.elementAt(6)).setAttribute("nombre", "hTotalSeries");
            ((Element) vecDOM.elementAt(6)).setAttribute("valor", "");
            ((Element) vecDOM.elementAt(1)).appendChild((Element) vecDOM.elementAt(6));
            //Variable hPantalla
            vecDOM.addElement(doc.createElement("VAR"));
            ((Element) vecDOM.elementAt(7)).setAttribute("nombre", "hPantalla");
            ((Element) vecDOM.elementAt(7)).setAttribute("valor",  Integer.toString(obUiDatos.getiPantallaActual()));
            ((Element) vecDOM.elementAt(1)).appendChild((Element) vecDOM.elementAt(7));
            
	        //Variable sOpcionMenu
            vecDOM.addElement(doc.createElement("VAR"));
		    ((Element) vecDOM.elementAt(8)).setAttribute("nombre", "sOpcionMenu");
		    ((Element) vecDOM.elementAt(8)).setAttribute("valor",  obUiDatos.getsOpcionMenu());
		    ((Element) vecDOM.elementAt(1)).appendChild((Element) vecDOM.elementAt(8));
		    
            //Variable hTitulo
            vecDOM.addElement(doc.createElement("VAR"));
            ((Element) vecDOM.elementAt(9)).setAttribute("nombre", "hTitulo");
            ((Element) vecDOM.elementAt(9)).setAttribute("valor",  obUiDatos.getsTituloCabeceraGeneral());
            ((Element) vecDOM.elementAt(1)).appendChild((Element) vecDOM.elementAt(9));
            //Variable hBarraDesglosable
            vecDOM.addElement(doc.createElement("VAR"));
            ((Element) vecDOM.elementAt(10)).setAttribute("nombre", "hBarraDesglosable");
            ((Element) vecDOM.elementAt(10)).setAttribute("valor", "");
            ((Element) vecDOM.elementAt(1)).appendChild((Element) vecDOM.elementAt(10));

            // This path returns the root without appending it to doc, unlike the chart path. The
            // Cabecera DIV holds nine VAR children. hPantalla, sOpcionMenu and hTitulo take their
            // values from DruidaBarras, and the other six are empty.
            return (Element) vecDOM.elementAt(0);
        } else
        {
            //CAPA CABECERA
            vecDOM.addElement(doc.createElement("DIV"));
            ((Element) vecDOM.elementAt(1)).setAttribute("id", "Cabecera");
            ((Element) vecDOM.elementAt(1)).setAttribute("style", "position:absolute; left:0px; top:0px; z-index:0");
            ((Element) vecDOM.elementAt(0)).appendChild((Element) vecDOM.elementAt(1));
            // Indexes 1 to 28 form the top header. Index 1 is the Cabecera layer, and this table
            // at index 2 holds two rows of fixed images and spacer cells.
            vecDOM.addElement(doc.createElement("TABLA"));    // Tabla.
            ((Element) vecDOM.elementAt(2)).setAttribute("width", "100%");
            ((Element) vecDOM.elementAt(2)).setAttribute("cellspacing", "0");
            ((Element) vecDOM.elementAt(2)).setAttribute("cellpadding", "0");
            ((Element) vecDOM.elementAt(2)).setAttribute("border", "0");
            ((Element) vecDOM.elementAt(2)).setAttribute("height", "42");
            ((Element) vecDOM.elementAt(1)).appendChild((Element) vecDOM.elementAt(2));
            // First header row, index 3. Its cells are at 4, 6, 8, 12, 14 and 16.
            vecDOM.addElement(doc.createElement("TR"));    // Fila.
            ((Element) vecDOM.elementAt(2)).appendChild((Element) vecDOM.elementAt(3));
            // rowspan 2 makes this cell span both header rows, which is why the second row has
            // five cells against the first row's six.
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(4)).setAttribute("height", "42");
            ((Element) vecDOM.elementAt(4)).setAttribute("rowspan", "2");
            ((Element) vecDOM.elementAt(3)).appendChild((Element) vecDOM.elementAt(4));
            // Index 5 is taken by this BOTON element. Removing it would shift every later index by
            // one.
            vecDOM.addElement(doc.createElement("BOTON"));
            ((Element) vecDOM.elementAt(5)).setAttribute("nombre", "Inicio");
            ((Element) vecDOM.elementAt(5)).setAttribute("x", "100");
            ((Element) vecDOM.elementAt(5)).setAttribute("y", "50");
            ((Element) vecDOM.elementAt(5)).setAttribute("img", "../img/cabInicioN.gif");
            ((Element) vecDOM.elementAt(5)).setAttribute("tipo", "2");
            ((Element) vecDOM.elementAt(5)).setAttribute("estado", "false");
            ((Element) vecDOM.elementAt(5)).setAttribute("alt", "boton1");
            ((Element) vecDOM.elementAt(5)).setAttribute("accion", "");
            ((Element) vecDOM.elementAt(5)).setAttribute("codigo", "");

            // Cell 6 holds the 343 px image at index 7 over a repeated background.
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(6)).setAttribute("height", "20");
            ((Element) vecDOM.elementAt(6)).setAttribute("width", "400");
            ((Element) vecDOM.elementAt(6)).setAttribute("background", "../img/cabF1Fondo.gif");
            ((Element) vecDOM.elementAt(3)).appendChild((Element) vecDOM.elementAt(6));
            vecDOM.addElement(doc.createElement("img"));    // Imagen.
            ((Element) vecDOM.elementAt(7)).setAttribute("src", "../img/cabWinest.gif");
            ((Element) vecDOM.elementAt(7)).setAttribute("width", "343");
            ((Element) vecDOM.elementAt(7)).setAttribute("height", "20");
            ((Element) vecDOM.elementAt(7)).setAttribute("align", "left");
            ((Element) vecDOM.elementAt(6)).appendChild((Element) vecDOM.elementAt(7));
            temporal = "";
            try
            {
                // Versión fija mostrada en la cabecera
                sVerJavascript = "1.0";
            }
            catch (Exception e) { sVerJavascript = ""; }


            // Cell 8 holds a left-aligned DIV (9), a font (10) and the version text node (11).
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(8)).setAttribute("width", "1600");
            ((Element) vecDOM.elementAt(8)).setAttribute("background", "../img/cabF1Fondo.gif");
            ((Element) vecDOM.elementAt(3)).appendChild((Element) vecDOM.elementAt(8));
            vecDOM.addElement(doc.createElement("DIV"));
            ((Element) vecDOM.elementAt(9)).setAttribute("align", "left");
            ((Element) vecDOM.elementAt(8)).appendChild((Element) vecDOM.elementAt(9));
            vecDOM.addElement(doc.createElement("font"));
            ((Element) vecDOM.elementAt(10)).setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
            ((Element) vecDOM.elementAt(10)).setAttribute("size", "1");
            ((Element) vecDOM.elementAt(10)).setAttribute("color", "#CCCCFF");
            ((Element) vecDOM.elementAt(9)).appendChild((Element) vecDOM.elementAt(10));
            // Text nodes sit in vecDOM too, so they also consume indexes and are cast to Text when
            // appended.
            vecDOM.addElement(doc.createTextNode("  v " + sVerJavascript));
            ((Element) vecDOM.elementAt(10)).appendChild((Text) vecDOM.elementAt(11));

            // Cells 12 and 14 each get a single space text node, at 13 and 15.
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(12)).setAttribute("width", "16");
            ((Element) vecDOM.elementAt(12)).setAttribute("height", "20");
            ((Element) vecDOM.elementAt(12)).setAttribute("background", "../img/cabF1Fondo.gif");
            ((Element) vecDOM.elementAt(3)).appendChild((Element) vecDOM.elementAt(12));
            vecDOM.addElement(doc.createTextNode(" "));
            ((Element) vecDOM.elementAt(12)).appendChild((Text) vecDOM.elementAt(13));

            // This 270 px cell lines up with the 270 px cell in row two, and the 127 px logo in
            // the next cell lines up with the 127 px cell below it.
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(14)).setAttribute("width", "270");
            ((Element) vecDOM.elementAt(14)).setAttribute("height", "20");
            ((Element) vecDOM.elementAt(14)).setAttribute("background", "../img/cabF1Fondo.gif");
            ((Element) vecDOM.elementAt(3)).appendChild((Element) vecDOM.elementAt(14));
            vecDOM.addElement(doc.createTextNode(" "));
            ((Element) vecDOM.elementAt(14)).appendChild((Text) vecDOM.elementAt(15));
            // Index 16 ends row one, with the logo image at 17.
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(16)).setAttribute("height", "20");
            ((Element) vecDOM.elementAt(3)).appendChild((Element) vecDOM.elementAt(16));
            vecDOM.addElement(doc.createElement("img"));    // Imagen.
            ((Element) vecDOM.elementAt(17)).setAttribute("src", "../img/cabF1LogoT.gif");
            ((Element) vecDOM.elementAt(17)).setAttribute("width", "127");
            ((Element) vecDOM.elementAt(17)).setAttribute("height", "20");
            ((Element) vecDOM.elementAt(16)).appendChild((Element) vecDOM.elementAt(17));
            // Second header row at index 18, appended to the same table at 2. Cells 19, 21, 23, 25
            // and 27, with their images and spaces, fill the indexes up to 28.
            vecDOM.addElement(doc.createElement("TR"));    // Fila.
            ((Element) vecDOM.elementAt(2)).appendChild((Element) vecDOM.elementAt(18));

            // Row one's cells are 20 px high and row two's 22 px. Together they make the table's
            // 42 px, which is also where the Usuario layer starts.
            vecDOM.addElement(doc.createElement("TD"));    // Columna.

            ((Element) vecDOM.elementAt(19)).setAttribute("height", "22");
            ((Element) vecDOM.elementAt(19)).setAttribute("width", "20");
            ((Element) vecDOM.elementAt(19)).setAttribute("background", "../img/cabRutaFondo.gif");
            ((Element) vecDOM.elementAt(18)).appendChild((Element) vecDOM.elementAt(19));
            vecDOM.addElement(doc.createElement("img"));    // Imagen.
            ((Element) vecDOM.elementAt(20)).setAttribute("src", "../img/cabRutaRaiz.gif.gif");
            ((Element) vecDOM.elementAt(20)).setAttribute("width", "20");
            ((Element) vecDOM.elementAt(20)).setAttribute("height", "22");
            ((Element) vecDOM.elementAt(20)).setAttribute("border", "0");
            ((Element) vecDOM.elementAt(20)).setAttribute("align", "absmiddle");
            ((Element) vecDOM.elementAt(19)).appendChild((Element) vecDOM.elementAt(20));

            // Cell 21 gets only a space text node (22) and keeps its 380 px width from the
            // attribute.
            vecDOM.addElement(doc.createElement("TD"));    // Columna.

            ((Element) vecDOM.elementAt(21)).setAttribute("height", "22");
            ((Element) vecDOM.elementAt(21)).setAttribute("width", "380");
            ((Element) vecDOM.elementAt(21)).setAttribute("background", "../img/cabRutaFondo.gif");
            ((Element) vecDOM.elementAt(21)).setAttribute("align", "left");
            ((Element) vecDOM.elementAt(21)).setAttribute("valign", "top");
            ((Element) vecDOM.elementAt(18)).appendChild((Element) vecDOM.elementAt(21));
            vecDOM.addElement(doc.createTextNode(" "));
            ((Element) vecDOM.elementAt(21)).appendChild((Text) vecDOM.elementAt(22));
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(23)).setAttribute("height", "22");
            ((Element) vecDOM.elementAt(23)).setAttribute("width", "16");
            ((Element) vecDOM.elementAt(18)).appendChild((Element) vecDOM.elementAt(23));
            // Image 24 goes into cell 23, whose width of 16 matches the image.
            vecDOM.addElement(doc.createElement("img"));    // Imagen.
            ((Element) vecDOM.elementAt(24)).setAttribute("src", "../img/cabRutaFin.gif");
            ((Element) vecDOM.elementAt(24)).setAttribute("width", "16");
            ((Element) vecDOM.elementAt(24)).setAttribute("height", "22");
            ((Element) vecDOM.elementAt(23)).appendChild((Element) vecDOM.elementAt(24));
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(25)).setAttribute("height", "22");
            ((Element) vecDOM.elementAt(25)).setAttribute("width", "270");
            ((Element) vecDOM.elementAt(25)).setAttribute("background", "../img/cabF2Fondo.gif");
            ((Element) vecDOM.elementAt(18)).appendChild((Element) vecDOM.elementAt(25));
            vecDOM.addElement(doc.createTextNode(" "));
            ((Element) vecDOM.elementAt(25)).appendChild((Text) vecDOM.elementAt(26));
            // Cell 27 and its image at 28 end the header. Index 29 is the next free slot.
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(27)).setAttribute("height", "22");
            ((Element) vecDOM.elementAt(27)).setAttribute("width", "127");
            ((Element) vecDOM.elementAt(18)).appendChild((Element) vecDOM.elementAt(27));
            vecDOM.addElement(doc.createElement("img"));    // Imagen.
            ((Element) vecDOM.elementAt(28)).setAttribute("src", "../img/cabF2LogoT.gif");
            ((Element) vecDOM.elementAt(28)).setAttribute("width", "127");
            ((Element) vecDOM.elementAt(28)).setAttribute("height", "22");
            ((Element) vecDOM.elementAt(27)).appendChild((Element) vecDOM.elementAt(28));
            //CAPA USUARIO
            vecDOM.addElement(doc.createElement("DIV"));
            ((Element) vecDOM.elementAt(29)).setAttribute("id", "Usuario");
            ((Element) vecDOM.elementAt(29)).setAttribute("style", "position:absolute; z-index:1; left: 0px; top: 42px");
            ((Element) vecDOM.elementAt(0)).appendChild((Element) vecDOM.elementAt(29));
            // Indexes 29 to 44 form the Usuario strip. It is placed at top 42px so it starts right
            // below the 42 px header, and its table (30) has one row (31) with cells at 32, 37 and
            // 40.
            vecDOM.addElement(doc.createElement("TABLE"));
            ((Element) vecDOM.elementAt(30)).setAttribute("width", "100%");
            ((Element) vecDOM.elementAt(30)).setAttribute("cellspacing", "0");
            ((Element) vecDOM.elementAt(30)).setAttribute("cellpadding", "0");
            ((Element) vecDOM.elementAt(30)).setAttribute("border", "0");
            ((Element) vecDOM.elementAt(29)).appendChild((Element) vecDOM.elementAt(30));
            vecDOM.addElement(doc.createElement("TR"));
            ((Element) vecDOM.elementAt(30)).appendChild((Element) vecDOM.elementAt(31));
            // Cell 32 holds, in a left DIV (33), an image (34) followed by a size 1 font (35) with
            // its text node (36).
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(32)).setAttribute("background", "../img/usuarioFondo.gif");
            ((Element) vecDOM.elementAt(31)).appendChild((Element) vecDOM.elementAt(32));
            vecDOM.addElement(doc.createElement("DIV"));
            ((Element) vecDOM.elementAt(33)).setAttribute("align", "left");
            ((Element) vecDOM.elementAt(32)).appendChild((Element) vecDOM.elementAt(33));
            vecDOM.addElement(doc.createElement("img"));    // Imagen.
            ((Element) vecDOM.elementAt(34)).setAttribute("src", "../img/Usuario.gif");
            ((Element) vecDOM.elementAt(34)).setAttribute("align", "top");
            ((Element) vecDOM.elementAt(33)).appendChild((Element) vecDOM.elementAt(34));
            vecDOM.addElement(doc.createElement("font"));
            ((Element) vecDOM.elementAt(35)).setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
            ((Element) vecDOM.elementAt(35)).setAttribute("size", "1");
            ((Element) vecDOM.elementAt(33)).appendChild((Element) vecDOM.elementAt(35));
            vecDOM.addElement(doc.createTextNode("usuario"));
            ((Element) vecDOM.elementAt(35)).appendChild((Text) vecDOM.elementAt(36));
            // Cell 37 holds just a second image (39) inside a left DIV (38).
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(31)).appendChild((Element) vecDOM.elementAt(37));
            vecDOM.addElement(doc.createElement("DIV"));
            ((Element) vecDOM.elementAt(38)).setAttribute("align", "left");
            ((Element) vecDOM.elementAt(37)).appendChild((Element) vecDOM.elementAt(38));
            vecDOM.addElement(doc.createElement("img"));    // Imagen.
            ((Element) vecDOM.elementAt(39)).setAttribute("src", "../img/Usuario2.gif");
            ((Element) vecDOM.elementAt(39)).setAttribute("align", "top");
            ((Element) vecDOM.elementAt(38)).appendChild((Element) vecDOM.elementAt(39));
            // Cell 40 is right-aligned through DIV 41, which receives the font (42) with its text
            // (43) and then the date icon (44).
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(31)).appendChild((Element) vecDOM.elementAt(40));
            vecDOM.addElement(doc.createElement("DIV"));
            ((Element) vecDOM.elementAt(41)).setAttribute("align", "right");
            ((Element) vecDOM.elementAt(40)).appendChild((Element) vecDOM.elementAt(41));
            vecDOM.addElement(doc.createElement("font"));
            ((Element) vecDOM.elementAt(42)).setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
            ((Element) vecDOM.elementAt(42)).setAttribute("size", "1");
            ((Element) vecDOM.elementAt(41)).appendChild((Element) vecDOM.elementAt(42));
            vecDOM.addElement(doc.createTextNode("hoy"));

           ((Element) vecDOM.elementAt(42)).appendChild((Text) vecDOM.elementAt(43));
            vecDOM.addElement(doc.createElement("img"));    // Imagen.
            ((Element) vecDOM.elementAt(44)).setAttribute("src", "../img/icoFecha.gif");
            ((Element) vecDOM.elementAt(44)).setAttribute("align", "top");
            ((Element) vecDOM.elementAt(41)).appendChild((Element) vecDOM.elementAt(44));
            //CAPA FONDO
            vecDOM.addElement(doc.createElement("DIV"));

            ((Element) vecDOM.elementAt(45)).setAttribute("id", "Fondo");
            ((Element) vecDOM.elementAt(45)).setAttribute("style", "position:absolute; left:0px; top:" + (374 + iTop) + "px; z-index:0");
            ((Element) vecDOM.elementAt(0)).appendChild((Element) vecDOM.elementAt(45));
            // The Fondo layer (45) is placed at 374 + iTop, 34 px below the 340 + iTop baseline,
            // so with iTop 60 it starts at 434. This table (46) carries the background image.
            vecDOM.addElement(doc.createElement("TABLE"));
            ((Element) vecDOM.elementAt(46)).setAttribute("width", "100%");
            ((Element) vecDOM.elementAt(46)).setAttribute("height", "62");
            ((Element) vecDOM.elementAt(46)).setAttribute("border", "0");
            ((Element) vecDOM.elementAt(46)).setAttribute("cellspacing", "0");
            ((Element) vecDOM.elementAt(46)).setAttribute("cellpadding", "0");
            ((Element) vecDOM.elementAt(46)).setAttribute("background", "../img/ui_grafFondo.gif");
            ((Element) vecDOM.elementAt(45)).appendChild((Element) vecDOM.elementAt(46));
            //FILAS Y COLUMNAS DE DESGLOSE DEL FONDO
            vecDOM.addElement(doc.createElement("TR"));
            ((Element) vecDOM.elementAt(46)).appendChild((Element) vecDOM.elementAt(47));
            // One row (47) and one cell (48) hold the background table's content.
            vecDOM.addElement(doc.createElement("TD"));
            ((Element) vecDOM.elementAt(47)).appendChild((Element) vecDOM.elementAt(48));
            // Nine spaces give cell 48 some content. The text node is index 49.
            Blanco = "         ";
            vecDOM.addElement(doc.createTextNode(Blanco));
            ((Element) vecDOM.elementAt(48)).appendChild((Text) vecDOM.elementAt(49));
            //CAPA GENERAL (cabecera)
            vecDOM.addElement(doc.createElement("DIV"));

            ((Element) vecDOM.elementAt(50)).setAttribute("id", "General");
            ((Element) vecDOM.elementAt(50)).setAttribute("style", "position:absolute; width:700px; height:40px; left:" + (strDrXTitulo) + "px; top:" + iTop + "px; z-index:2");
            ((Element) vecDOM.elementAt(0)).appendChild((Element) vecDOM.elementAt(50));
            //TABLA DE TITULOS DE FORMULARIO (CABECERA)
            vecDOM.addElement(doc.createElement("TABLE"));
            ((Element) vecDOM.elementAt(51)).setAttribute("width", "*");
            ((Element) vecDOM.elementAt(51)).setAttribute("cellspacing", "0");
            ((Element) vecDOM.elementAt(51)).setAttribute("cellpadding", "0");
            ((Element) vecDOM.elementAt(51)).setAttribute("align", "center");
            ((Element) vecDOM.elementAt(51)).setAttribute("border", "0");
            ((Element) vecDOM.elementAt(50)).appendChild((Element) vecDOM.elementAt(51));
            //FILA 1
            vecDOM.addElement(doc.createElement("TR"));    // Fila.
            ((Element) vecDOM.elementAt(51)).appendChild((Element) vecDOM.elementAt(52));
            // Indexes 50 to 69 form the General title layer, 700 px wide, at left strDrXTitulo px
            // and top iTop. Its centred table (51) has one row (52) with a left cap cell here
            // (53), a middle cell (56) and a right cap cell (67).
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(53)).setAttribute("width", "22");
            ((Element) vecDOM.elementAt(53)).setAttribute("height", "35");
            ((Element) vecDOM.elementAt(53)).setAttribute("align", "center");
            ((Element) vecDOM.elementAt(52)).appendChild((Element) vecDOM.elementAt(53));
            // Left cap: DIV 54 and the 22x35 image 55, mirrored by the right cap built at 67 to
            // 69.
            vecDOM.addElement(doc.createElement("DIV"));
            ((Element) vecDOM.elementAt(54)).setAttribute("align", "left");
            ((Element) vecDOM.elementAt(53)).appendChild((Element) vecDOM.elementAt(54));
            vecDOM.addElement(doc.createElement("img"));    // Imagen.    
            ((Element) vecDOM.elementAt(55)).setAttribute("src", "../img/ui_TituloIzq.gif");
            ((Element) vecDOM.elementAt(55)).setAttribute("width", "22");
            ((Element) vecDOM.elementAt(55)).setAttribute("height", "35");
            ((Element) vecDOM.elementAt(55)).setAttribute("border", "0");
            ((Element) vecDOM.elementAt(54)).appendChild((Element) vecDOM.elementAt(55));
            // Middle cell. Its centred DIV (57) receives, in order: spaces, the general detail
            // icon, spaces, the bold title, spaces and the level-back link.
            vecDOM.addElement(doc.createElement("TD"));
            ((Element) vecDOM.elementAt(56)).setAttribute("background", "../img/ui_TituloFondo.gif");
            ((Element) vecDOM.elementAt(56)).setAttribute("valign", "middle");
            ((Element) vecDOM.elementAt(52)).appendChild((Element) vecDOM.elementAt(56));
            vecDOM.addElement(doc.createElement("DIV"));
            ((Element) vecDOM.elementAt(57)).setAttribute("align", "center");

            ((Element) vecDOM.elementAt(56)).appendChild((Element) vecDOM.elementAt(57));
            // Each run of spaces in the title is its own text node with its own index: 58, 60 and
            // 64.
            Blanco = "   ";
            vecDOM.addElement(doc.createTextNode(Blanco));
            ((Element) vecDOM.elementAt(57)).appendChild((Text) vecDOM.elementAt(58));

            // Named btnDetalle0. The bars use btnDetalle1 upward, so this name never clashes with
            // a bar's.
            vecDOM.addElement(doc.createElement("img"));    // Imagen.
            ((Element) vecDOM.elementAt(59)).setAttribute("name", "btnDetalle0");
            ((Element) vecDOM.elementAt(59)).setAttribute("src", "../img/ui_TitIconoD.gif");
            ((Element) vecDOM.elementAt(59)).setAttribute("width", "27");
            ((Element) vecDOM.elementAt(59)).setAttribute("height", "21");
            ((Element) vecDOM.elementAt(59)).setAttribute("border", "0");
            ((Element) vecDOM.elementAt(59)).setAttribute("align", "absmiddle");
            ((Element) vecDOM.elementAt(59)).setAttribute("alt", "Detalle general");
            ((Element) vecDOM.elementAt(57)).appendChild((Element) vecDOM.elementAt(59));



            Blanco = "           ";
            vecDOM.addElement(doc.createTextNode(Blanco));

            ((Element) vecDOM.elementAt(57)).appendChild((Text) vecDOM.elementAt(60));
            // Font 61 and bold 62 wrap the title text at 63.
            vecDOM.addElement(doc.createElement("font"));
            ((Element) vecDOM.elementAt(61)).setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
            ((Element) vecDOM.elementAt(61)).setAttribute("size", "3");
            ((Element) vecDOM.elementAt(57)).appendChild((Element) vecDOM.elementAt(61));
            vecDOM.addElement(doc.createElement("b"));
            ((Element) vecDOM.elementAt(61)).appendChild((Element) vecDOM.elementAt(62));
            // The title text comes from DruidaBarras, which was built from strDrTitulo.
            vecDOM.addElement(doc.createTextNode(obUiDatos.getsTituloCabeceraGeneral()));
            ((Element) vecDOM.elementAt(62)).appendChild((Text) vecDOM.elementAt(63));
            Blanco = "           ";
            vecDOM.addElement(doc.createTextNode(Blanco));
            ((Element) vecDOM.elementAt(57)).appendChild((Text) vecDOM.elementAt(64));
            // The anchor (65) and its image (66) are both created before either is attached, so
            // their indexes are fixed before any append. The link calls GestionaNivelMenos(0).
            vecDOM.addElement(doc.createElement("a"));
            ((Element) vecDOM.elementAt(65)).setAttribute("href", "Javascript:GestionaNivelMenos(0);");
            vecDOM.addElement(doc.createElement("img"));    // Imagen.
            ((Element) vecDOM.elementAt(66)).setAttribute("name", "btnNivelMenos");
            ((Element) vecDOM.elementAt(66)).setAttribute("src", "../img/ui_grafNivelMenosN.gif");
            ((Element) vecDOM.elementAt(66)).setAttribute("width", "20");
            ((Element) vecDOM.elementAt(66)).setAttribute("height", "21");
            ((Element) vecDOM.elementAt(66)).setAttribute("border", "0");
            ((Element) vecDOM.elementAt(66)).setAttribute("align", "absmiddle");
            ((Element) vecDOM.elementAt(66)).setAttribute("alt", "Retroceder un nivel");
            ((Element) vecDOM.elementAt(57)).appendChild((Element) vecDOM.elementAt(65));
            ((Element) vecDOM.elementAt(65)).appendChild((Element) vecDOM.elementAt(66));


            // Right cap cell at 67, with DIV 68 and image 69.
            vecDOM.addElement(doc.createElement("TD"));    // Columna.
            ((Element) vecDOM.elementAt(67)).setAttribute("width", "22");
            ((Element) vecDOM.elementAt(67)).setAttribute("height", "35");
            ((Element) vecDOM.elementAt(67)).setAttribute("align", "center");
            ((Element) vecDOM.elementAt(52)).appendChild((Element) vecDOM.elementAt(67));
            vecDOM.addElement(doc.createElement("DIV"));
            ((Element) vecDOM.elementAt(68)).setAttribute("align", "left");
            ((Element) vecDOM.elementAt(67)).appendChild((Element) vecDOM.elementAt(68));
            // Index 69 is the last fixed header index, and the first bar's nodes begin at 70.
            // Adding or removing any header node above means the bar code's base of 70 must change
            // with it.
            vecDOM.addElement(doc.createElement("img"));    // Imagen.    
            ((Element) vecDOM.elementAt(69)).setAttribute("src", "../img/ui_TituloDer.gif");
            ((Element) vecDOM.elementAt(69)).setAttribute("width", "22");
            ((Element) vecDOM.elementAt(69)).setAttribute("height", "35");
            ((Element) vecDOM.elementAt(69)).setAttribute("border", "0");
            ((Element) vecDOM.elementAt(68)).appendChild((Element) vecDOM.elementAt(69));

            //***********************************************************************************************
            // Ancho en milionesima de la columna y las barras
            int inAntchoColumnaMillonesima, intAnchoBarraMillonesima;

            // Bars on this screen. With iColum 1 the fixed width is used and ancho is never read.
            iColum = obUiDatos.getiNumColumPorPantallaActual();


            // **********************************************************************************************
            // Atributo ancho
            int xinicio, anchoBarra;

            int anchoBarra2;
            // Single column: the column step is 0, the bar width 695, and the top face image 682
            // px.
            if (iColum == 1)    // Con 1 columna se usa el ancho total fijo
            {
                inAntchoColumnaMillonesima = 0;
                intAnchoBarraMillonesima = inAnchoTotalBarra;
                // anchoBarra is the width of the middle top image in every bar layout.
                anchoBarra = intAnchoBarraMillonesima - 13;
                anchoBarra2 = intAnchoBarraMillonesima + 14;
            } else   // Para más de 1 dibuja en base a "ancho"
            {
                xinicio = 0;
                int anchoTotal;
                // Parsed only in this branch, so a bad ancho goes unnoticed while a screen has one
                // column.
                try
                {
                    // leemos atributo ancho como milionesima
                    anchoTotal = Integer.parseInt(strDrAncho);
                } catch (Exception e)
                {
                    // The message names the ancho attribute. The caught NumberFormatException is
                    // not attached as a cause.
                    throw new Exception("Ha especificado en el tag GRAFICO un valor no numérico en el atributo ancho");
                }

                // A zero width is rejected here before the split. iColum itself is not checked, so
                // an iColum of 0 would reach the division below and raise ArithmeticException.
                if (anchoTotal == 0)
                {
                    throw new Exception("Ha especificado en el tag GRAFICO valor cero en el atributo ancho");
                }

                // Ancho de columna y de barra
                inAntchoColumnaMillonesima = anchoTotal / iColum;
                // The bar takes 70% of the column step. With ancho 600 and 4 columns the step is
                // 150 and the bar is 150*7/10 = 105.
                intAnchoBarraMillonesima = (inAntchoColumnaMillonesima * 7) / 10;       // 70%
                // If the 30% gap would be under 28 px, the bar is cut so the gap is exactly 28.
                // With ancho 300 over 4 columns the step is 75 and the gap 22, so the bar becomes
                // 47 instead of 52.
                if (((inAntchoColumnaMillonesima * 3) / 10) < 28)
                    intAnchoBarraMillonesima = inAntchoColumnaMillonesima - 28;
                // The top face image is 13 px narrower than the bar: 105 gives 92, and 47 gives
                // 34.
                anchoBarra = intAnchoBarraMillonesima - 13;
                anchoBarra2 = intAnchoBarraMillonesima + 14;
            }

            // Atributo xinicio
            int xbarraInicio = 80;
            try
            {
                // xinicio is parsed on every chart, and an error is thrown even for 2 or 3
                // columns, whose value is then discarded. The caught exception is not attached as
                // a cause.
                xbarraInicio = Integer.parseInt(strDrXInicio);
            } catch (Exception e)
            {
                throw new Exception("Ha especificado en el tag GRAFICO un valor no numérico en el atributo xinicio");
            }

            // X inicial fija para 2 y 3 columnas
            if (iColum == 2) xbarraInicio = 80;
            // Fixed start positions for 2 and 3 columns replace xinicio. Any other count keeps the
            // parsed value.
            if (iColum == 3) xbarraInicio = 60;

            //***********************************************************************************************
            //Crear capa del eje.
            String strColor0 = "", strColor1 = "";
            // Ten scale lines. These nodes are created directly and not added to vecDOM, so they
            // do not shift the bar offsets that start at 70.
            for (iLineas = 1; iLineas <= 10; iLineas++)     // Recorrer las líneas del eje.
            {
                // Obtenemos el valor de cada línea y número.
              int topLinea = 340 + iTop - obUiDatos.getiValorPixLineas(iLineas);
                // Line n is drawn at 340 + iTop minus its pixel height from DruidaBarras, so with
                // iTop 60 and 120 px it sits at 280. Its number is cut toward zero by intValue, so
                // 37.8 shows as 37.
                Double d = new Double(obUiDatos.getiValorNumLineas(iLineas));
                int intValorNum = d.intValue();
                //****************************** EJE **************************************
                // Capa correspondiente a cada línea del eje.
                Element objEje;
                // Every line gets the id Escala, so that id repeats ten times on the page.
                objEje = doc.createElement("DIV");
                objEje.setAttribute("id", "Escala");
                // The DIV and its table are always built, but they are attached to the root only
                // when conregla is "S". Otherwise they stay detached.
                objEje.setAttribute("style", "position:absolute; left:35px; top:" + topLinea + "px; z-index:0");
                //*********************se mete el eje********************************
                if (conregla.equals("S"))
                    ((Element) vecDOM.elementAt(0)).appendChild(objEje);

                //Tabla línea del eje
                Element objTablaEje = doc.createElement("TABLE");
                objTablaEje.setAttribute("width", "100%");
                objTablaEje.setAttribute("height", "1");
                objTablaEje.setAttribute("border", "0");
                objTablaEje.setAttribute("cellspacing", "0");
                objTablaEje.setAttribute("cellpadding", "0");
                // The grey pixel background draws the one-pixel line, and the transparent 1x1
                // image gives its cell content.
                objTablaEje.setAttribute("background", "../img/PixelGris.gif");
                objEje.appendChild(objTablaEje);        //***************** se mete la tabla del EJE
                Node objFilaEje = doc.createElement("TR");
                objTablaEje.appendChild(objFilaEje);
                Node objColEje = doc.createElement("TD");
                objFilaEje.appendChild(objColEje);
                Element objImgEje = doc.createElement("img");
                objImgEje.setAttribute("src", "../img/Transparente.gif");
                objImgEje.setAttribute("width", "1");
                objImgEje.setAttribute("height", "1");
                objColEje.appendChild(objImgEje);
                if (((iLineas % 2) == 0) || (iLineas == 1))
                {
                    //Capa de cantidades del eje
                    Element objValor = doc.createElement("DIV");
                    objValor.setAttribute("id", "Valor");
                    // The label box is raised 7 px above its line, so a line at 280 gets its
                    // number at 273, in a 30 px wide box.
                    objValor.setAttribute("style", "position:absolute;  left:0x; top:" + (topLinea - 7) + "px; width:30px; height:10px; z-index:0");
                    // Same conregla test as for the line: with the scale off, neither lines nor
                    // numbers reach the page.
                    if (conregla.equals("S"))
                        ((Element) vecDOM.elementAt(0)).appendChild(objValor);

                    //Tabla cantidades eje
                    Element objTablaValor = doc.createElement("TABLE");
                    objTablaValor.setAttribute("width", "30");
                    objTablaValor.setAttribute("height", "1");
                    objTablaValor.setAttribute("border", "0");
                    objTablaValor.setAttribute("cellspacing", "0");
                    objTablaValor.setAttribute("cellpadding", "0");
                    objValor.appendChild(objTablaValor);
                    Node objFilaValor = doc.createElement("TR");
                    objTablaValor.appendChild(objFilaValor);
                    Node objColValor = doc.createElement("TD");
                    objFilaValor.appendChild(objColValor);
                    //Etiqueta font del eje

                    Element objEtiqueta = doc.createElement("font");
                    objEtiqueta.setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
                    objEtiqueta.setAttribute("size", "1");
                    // The text is the truncated integer computed at the top of this iteration.
                    objColValor.appendChild(objEtiqueta);
                    //************* se mete el valor de la etiqueta font
                    objEtiqueta.appendChild(doc.createTextNode(Integer.toString(intValorNum)));
                }
            }

            //*****************************************************************************************************
            // Se genera la barras
            // gestiona = desplazamiento en vecDOM de los elementos de la barra actual
            int gestiona = 0;
            //************** se mete BARRA A BARRA
            for (i = 1; i <= iColum; i++)
            {
                // se manejan determinados colores para las barras, se agregan en la capa del gráfico
                if (i == 1)
                {
                    // Colours follow the on-screen position, not the data column. strColor0 fills
                    // the front body cells and strColor1 the side and top cells. For i above 9 no
                    // branch matches, and both strings keep the ninth pair.
                    strColor0 = "#B5231E";
                    strColor1 = "#720606";
                }
                if (i == 2)
                {
                    strColor0 = "#EF6121";
                    strColor1 = "#9C4108";
                }
                if (i == 3)
                {
                    strColor0 = "#FFEF00";
                    strColor1 = "#ADA600";
                }
                if (i == 4)
                {
                    strColor0 = "#5CAB5C";
                    strColor1 = "#588C58";
                }
                if (i == 5)
                {
                    strColor0 = "#31B6A4";
                    strColor1 = "#238273";
                }
                if (i == 6)
                {
                    strColor0 = "#428ECE";
                    strColor1 = "#0071BD";
                }
                if (i == 7)
                {
                    strColor0 = "#6359A5";
                    strColor1 = "#313094";
                }
                if (i == 8)
                {
                    strColor0 = "#BE89DC";
                    strColor1 = "#946BAC";
                }
                if (i == 9)
                {
                    strColor0 = "#BD5285";
                    strColor1 = "#A74071";
                }




                // The data index is i plus the screen's first column minus 1, so a screen starting
                // at column 11 shows column 11 as its first bar. The top is 340 + iTop minus the
                // pixel height: 150 px with iTop 60 gives 250.
                topBarra = 340 + iTop - obUiDatos.getiTamBarraPixels(i + obUiDatos.getiColumInicioPantallaActual() - 1);

                //************* se mete BARRA A BARRA***********************************************
                //******* Generar barras del gráfico
                if (obUiDatos.getiTamBarraPixels(i + obUiDatos.getiColumInicioPantallaActual() - 1) <= 200)
                {
                    // There are three layouts by pixel height. Exactly 0 draws a flat 13 px block
                    // shifted 14 px down; any other value up to 200, negatives included if the
                    // getter returned any, draws a solid bar; above 200 draws a bar with a cut
                    // section.
                    if (obUiDatos.getiTamBarraPixels(i + obUiDatos.getiColumInicioPantallaActual() - 1) == 0)
                    {
                        //Generar barra cero mide 14 pixels
                        // Capa barra
                        vecDOM.addElement(doc.createElement("DIV"));
                        ((Element) vecDOM.elementAt(70 + gestiona)).setAttribute("id", "Barra" + i);
                        ((Element) vecDOM.elementAt(70 + gestiona)).setAttribute("style", "position:absolute; left:" + xbarraInicio + "px; top:" + (topBarra + 14) + "px; z-index:1");
                        ((Element) vecDOM.elementAt(0)).appendChild((Element) vecDOM.elementAt(70 + gestiona));

                        // Tabla barra
                        vecDOM.addElement(doc.createElement("TABLE"));
                        ((Element) vecDOM.elementAt(71 + gestiona)).setAttribute("border", "0");
                        ((Element) vecDOM.elementAt(71 + gestiona)).setAttribute("cellspacing", "0");

                        ((Element) vecDOM.elementAt(71 + gestiona)).setAttribute("cellpadding", "0");
                        ((Element) vecDOM.elementAt(70 + gestiona)).appendChild((Element) vecDOM.elementAt(71 + gestiona));

                        // Fila 1
                        vecDOM.addElement(doc.createElement("TR"));
                        ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(72 + gestiona));
                        //columna 1
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(72 + gestiona)).appendChild((Element) vecDOM.elementAt(73 + gestiona));
                        // Row one of every layout holds a 1x20 spacer cell, the value label cell
                        // and a cell with a space.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(74 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(74 + gestiona)).setAttribute("width", "1");
                        ((Element) vecDOM.elementAt(74 + gestiona)).setAttribute("height", "20");
                        ((Element) vecDOM.elementAt(73 + gestiona)).appendChild((Element) vecDOM.elementAt(74 + gestiona));
                        //columna 2
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(75 + gestiona)).setAttribute("class", "GraficoNumero" + i);
                        ((Element) vecDOM.elementAt(72 + gestiona)).appendChild((Element) vecDOM.elementAt(75 + gestiona));
                        vecDOM.addElement(doc.createElement("DIV"));
                        ((Element) vecDOM.elementAt(76 + gestiona)).setAttribute("align", "center");
                        ((Element) vecDOM.elementAt(75 + gestiona)).appendChild((Element) vecDOM.elementAt(76 + gestiona));
                        // The transparent 26x1 image gives the value cell at least 26 px of width.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(77 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(77 + gestiona)).setAttribute("width", "26");
                        ((Element) vecDOM.elementAt(77 + gestiona)).setAttribute("height", "1");
                        ((Element) vecDOM.elementAt(76 + gestiona)).appendChild((Element) vecDOM.elementAt(77 + gestiona));
                        // The value uses a fixed size 1 bold font. Its text node is at offset 80.
                        vecDOM.addElement(doc.createElement("font"));
                        ((Element) vecDOM.elementAt(78 + gestiona)).setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
                        ((Element) vecDOM.elementAt(78 + gestiona)).setAttribute("size", "1");
                        ((Element) vecDOM.elementAt(76 + gestiona)).appendChild((Element) vecDOM.elementAt(78 + gestiona));
                        vecDOM.addElement(doc.createElement("b"));
                        ((Element) vecDOM.elementAt(78 + gestiona)).appendChild((Element) vecDOM.elementAt(79 + gestiona));
                        // The value is printed through Double.toString, so 5 shows as "5.0" unless
                        // formato reformats it.
                        Double de = new Double(obUiDatos.getiTamBarraNum(i + obUiDatos.getiColumInicioPantallaActual() - 1));
                        cadenaformato = de.toString();
                        if (formato != null)
                        {
                            // obtenFormato gets the pattern and the Double text. Its result
                            // becomes the label and also sets the next bar's x shift.
                            cadenaformato = DOMManager.obtenFormato(formato, cadenaformato);
                        }
                        vecDOM.addElement(doc.createTextNode(cadenaformato));
                        ((Element) vecDOM.elementAt(79 + gestiona)).appendChild((Text) vecDOM.elementAt(80 + gestiona));
                        // Offsets 81 and 82 hold a third cell with a space, closing row one.
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(72 + gestiona)).appendChild((Element) vecDOM.elementAt(81 + gestiona));
                        vecDOM.addElement(doc.createTextNode(" "));
                        ((Element) vecDOM.elementAt(81 + gestiona)).appendChild((Text) vecDOM.elementAt(82 + gestiona));

                        // Fila2
                        vecDOM.addElement(doc.createElement("TR"));
                        ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(83 + gestiona));
                        // Row two starts with a plain cell (84) holding a 1x13 spacer. In the
                        // other layouts that cell is white.
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(83 + gestiona)).appendChild((Element) vecDOM.elementAt(84 + gestiona));
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(85 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(85 + gestiona)).setAttribute("width", "1");
                        ((Element) vecDOM.elementAt(85 + gestiona)).setAttribute("height", "13");
                        ((Element) vecDOM.elementAt(84 + gestiona)).appendChild((Element) vecDOM.elementAt(85 + gestiona));
                        //Columna 1
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(86 + gestiona)).setAttribute("bgcolor", strColor1);
                        ((Element) vecDOM.elementAt(83 + gestiona)).appendChild((Element) vecDOM.elementAt(86 + gestiona));
                        // Zero layout front: cero1 at 13 px and cero2 at anchoBarra px, both 13 px
                        // high, in one strColor1 cell.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(87 + gestiona)).setAttribute("src", "../img/ui_grafCero1.gif");
                        ((Element) vecDOM.elementAt(87 + gestiona)).setAttribute("width", "13");
                        ((Element) vecDOM.elementAt(87 + gestiona)).setAttribute("height", "13");
                        ((Element) vecDOM.elementAt(86 + gestiona)).appendChild((Element) vecDOM.elementAt(87 + gestiona));
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(88 + gestiona)).setAttribute("src", "../img/ui_grafCero2.gif");
                        ((Element) vecDOM.elementAt(88 + gestiona)).setAttribute("width", Integer.toString(anchoBarra));
                        ((Element) vecDOM.elementAt(88 + gestiona)).setAttribute("height", "13");
                        ((Element) vecDOM.elementAt(86 + gestiona)).appendChild((Element) vecDOM.elementAt(88 + gestiona));
                        //Columna 2
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(89 + gestiona)).setAttribute("bgcolor", strColor1);
                        ((Element) vecDOM.elementAt(83 + gestiona)).appendChild((Element) vecDOM.elementAt(89 + gestiona));
                        // The right piece is cero3 at 13x13, where the other layouts use a 22 px
                        // piece.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(90 + gestiona)).setAttribute("src", "../img/ui_grafCero3.gif");
                        ((Element) vecDOM.elementAt(90 + gestiona)).setAttribute("width", "13");
                        ((Element) vecDOM.elementAt(90 + gestiona)).setAttribute("height", "13");
                        ((Element) vecDOM.elementAt(89 + gestiona)).appendChild((Element) vecDOM.elementAt(90 + gestiona));
                        //**************************************************************************
                        //Tabla pie de barra
                        vecDOM.addElement(doc.createElement("TABLE"));
                        ((Element) vecDOM.elementAt(91 + gestiona)).setAttribute("border", "0");
                        ((Element) vecDOM.elementAt(91 + gestiona)).setAttribute("cellspacing", "0");
                        ((Element) vecDOM.elementAt(91 + gestiona)).setAttribute("cellpadding", "0");
                        ((Element) vecDOM.elementAt(70 + gestiona)).appendChild((Element) vecDOM.elementAt(91 + gestiona));
                        //////Fila
                        vecDOM.addElement(doc.createElement("TR"));
                        ((Element) vecDOM.elementAt(91 + gestiona)).appendChild((Element) vecDOM.elementAt(92 + gestiona));
                        ///Columna
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(92 + gestiona)).appendChild((Element) vecDOM.elementAt(93 + gestiona));
                        // The footer table starts with an 8 px spacer as wide as the bar. A
                        // centred row follows with the column name, a detail link and a breakdown
                        // image.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(94 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(94 + gestiona)).setAttribute("width", Integer.toString(intAnchoBarraMillonesima));
                        ((Element) vecDOM.elementAt(94 + gestiona)).setAttribute("height", "8");
                        ((Element) vecDOM.elementAt(93 + gestiona)).appendChild((Element) vecDOM.elementAt(94 + gestiona));
                        ////Fila
                        vecDOM.addElement(doc.createElement("TR"));
                        ((Element) vecDOM.elementAt(95 + gestiona)).setAttribute("align", "center");
                        ((Element) vecDOM.elementAt(91 + gestiona)).appendChild((Element) vecDOM.elementAt(95 + gestiona));
                        //////Columna
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(96 + gestiona)).setAttribute("class", "GraficoDetalle" + i);
                        ((Element) vecDOM.elementAt(95 + gestiona)).appendChild((Element) vecDOM.elementAt(96 + gestiona));
                        // The name label font uses strFontPie, the raw fontpie text, unlike the
                        // value label's fixed size 1.
                        vecDOM.addElement(doc.createElement("font"));
                        ((Element) vecDOM.elementAt(97 + gestiona)).setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
                        ((Element) vecDOM.elementAt(97 + gestiona)).setAttribute("size", strFontPie);
                        ((Element) vecDOM.elementAt(96 + gestiona)).appendChild((Element) vecDOM.elementAt(97 + gestiona));
                        vecDOM.addElement(doc.createElement("b"));
                        ((Element) vecDOM.elementAt(97 + gestiona)).appendChild((Element) vecDOM.elementAt(98 + gestiona));
                        // The name comes from getsNombreColum4 for the same data index as the
                        // bar's height and value.
                        vecDOM.addElement(doc.createTextNode(obUiDatos.getsNombreColum4(i + obUiDatos.getiColumInicioPantallaActual() - 1)));
                        ((Element) vecDOM.elementAt(98 + gestiona)).appendChild((Text) vecDOM.elementAt(99 + gestiona));
                        // BR puts the detail link and breakdown image on a line below the name.
                        vecDOM.addElement(doc.createElement("BR"));
                        ((Element) vecDOM.elementAt(96 + gestiona)).appendChild((Element) vecDOM.elementAt(100 + gestiona));

                        // Enlace de detalle
                        vecDOM.addElement(doc.createElement("a"));
                        ((Element) vecDOM.elementAt(101 + gestiona)).setAttribute("href", "Javascript:GestionaDetalle(" + i + ");");
                        // GestionaDetalle receives the on-screen position i, not the data index.
                        // The names btnDetalle1, btnDesglose1 and so on restart at 1 on each
                        // screen.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(102 + gestiona)).setAttribute("name", "btnDetalle" + i);
                        ((Element) vecDOM.elementAt(102 + gestiona)).setAttribute("border", "0");
                        ((Element) vecDOM.elementAt(102 + gestiona)).setAttribute("src", "../img/ui_grafEnlaceN.gif");
                        ((Element) vecDOM.elementAt(96 + gestiona)).appendChild((Element) vecDOM.elementAt(101 + gestiona));
                        ((Element) vecDOM.elementAt(101 + gestiona)).appendChild((Element) vecDOM.elementAt(102 + gestiona));

                        // Imagen de desglose
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(103 + gestiona)).setAttribute("name", "btnDesglose" + i);
                        ((Element) vecDOM.elementAt(103 + gestiona)).setAttribute("border", "0");
                        ((Element) vecDOM.elementAt(103 + gestiona)).setAttribute("src", "../img/ui_grafBajarD.gif");
                        ((Element) vecDOM.elementAt(96 + gestiona)).appendChild((Element) vecDOM.elementAt(103 + gestiona));

                        // The zero layout adds exactly 34 nodes, offsets 70 to 103, so the next
                        // bar starts again at 70 + gestiona. Adding or removing a node in this
                        // branch means changing this step to match.
                        gestiona = gestiona + 34;
                    } else
                    {
                        //Generar barra positiva hasta 200
                        // Capa barra
                        vecDOM.addElement(doc.createElement("DIV"));
                        ((Element) vecDOM.elementAt(70 + gestiona)).setAttribute("id", "Barra" + i);
                        ((Element) vecDOM.elementAt(70 + gestiona)).setAttribute("style", "position:absolute; left:" + xbarraInicio + "px; top:" + topBarra + "px; z-index:1");
                        ((Element) vecDOM.elementAt(0)).appendChild((Element) vecDOM.elementAt(70 + gestiona));
                        // Tabla barra
                        vecDOM.addElement(doc.createElement("TABLE"));
                        ((Element) vecDOM.elementAt(71 + gestiona)).setAttribute("border", "0");
                        ((Element) vecDOM.elementAt(71 + gestiona)).setAttribute("cellspacing", "0");

                        ((Element) vecDOM.elementAt(71 + gestiona)).setAttribute("cellpadding", "0");
                        ((Element) vecDOM.elementAt(70 + gestiona)).appendChild((Element) vecDOM.elementAt(71 + gestiona));

                        // Fila 1
                        vecDOM.addElement(doc.createElement("TR"));
                        ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(72 + gestiona));
                        //columna 1
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(72 + gestiona)).appendChild((Element) vecDOM.elementAt(73 + gestiona));
                        // Solid layout for heights up to 200 other than 0, placed at topBarra. Row
                        // one is built as in the zero layout, at offsets 72 to 82.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(74 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(74 + gestiona)).setAttribute("width", "1");
                        ((Element) vecDOM.elementAt(74 + gestiona)).setAttribute("height", "20");
                        ((Element) vecDOM.elementAt(73 + gestiona)).appendChild((Element) vecDOM.elementAt(74 + gestiona));
                        //columna 2
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(75 + gestiona)).setAttribute("class", "GraficoNumero" + i);
                        ((Element) vecDOM.elementAt(72 + gestiona)).appendChild((Element) vecDOM.elementAt(75 + gestiona));
                        vecDOM.addElement(doc.createElement("DIV"));
                        ((Element) vecDOM.elementAt(76 + gestiona)).setAttribute("align", "center");
                        ((Element) vecDOM.elementAt(75 + gestiona)).appendChild((Element) vecDOM.elementAt(76 + gestiona));
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(77 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(77 + gestiona)).setAttribute("width", "26");
                        ((Element) vecDOM.elementAt(77 + gestiona)).setAttribute("height", "1");
                        ((Element) vecDOM.elementAt(76 + gestiona)).appendChild((Element) vecDOM.elementAt(77 + gestiona));
                        vecDOM.addElement(doc.createElement("font"));
                        ((Element) vecDOM.elementAt(78 + gestiona)).setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
                        ((Element) vecDOM.elementAt(78 + gestiona)).setAttribute("size", "1");
                        ((Element) vecDOM.elementAt(76 + gestiona)).appendChild((Element) vecDOM.elementAt(78 + gestiona));
                        vecDOM.addElement(doc.createElement("b"));
                        ((Element) vecDOM.elementAt(78 + gestiona)).appendChild((Element) vecDOM.elementAt(79 + gestiona));
                        Double de = new Double(obUiDatos.getiTamBarraNum(i + obUiDatos.getiColumInicioPantallaActual() - 1));
                        cadenaformato = de.toString();
                        if (formato != null)
                        {
                            cadenaformato = DOMManager.obtenFormato(formato, cadenaformato);
                        }
                        vecDOM.addElement(doc.createTextNode(cadenaformato));
                        ((Element) vecDOM.elementAt(79 + gestiona)).appendChild((Text) vecDOM.elementAt(80 + gestiona));
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(72 + gestiona)).appendChild((Element) vecDOM.elementAt(81 + gestiona));
                        vecDOM.addElement(doc.createTextNode(" "));
                        ((Element) vecDOM.elementAt(81 + gestiona)).appendChild((Text) vecDOM.elementAt(82 + gestiona));

                        // Fila2
                        vecDOM.addElement(doc.createElement("TR"));
                        ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(83 + gestiona));
                        //Columna 1
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(84 + gestiona)).setAttribute("bgcolor", "#FFFFFF");
                        ((Element) vecDOM.elementAt(83 + gestiona)).appendChild((Element) vecDOM.elementAt(84 + gestiona));
                        // In this layout the first cell of each row is 1 px wide: white in the top
                        // row and black in the body and base rows.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(85 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(85 + gestiona)).setAttribute("width", "1");
                        ((Element) vecDOM.elementAt(85 + gestiona)).setAttribute("height", "13");
                        ((Element) vecDOM.elementAt(84 + gestiona)).appendChild((Element) vecDOM.elementAt(85 + gestiona));
                        //Columna 2
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(86 + gestiona)).setAttribute("bgcolor", strColor1);
                        ((Element) vecDOM.elementAt(83 + gestiona)).appendChild((Element) vecDOM.elementAt(86 + gestiona));
                        // The top row is 13 px high: a 13 px corner, anchoBarra px of top face and
                        // a 22 px right piece. With anchoBarra 92 it spans 127 px.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(87 + gestiona)).setAttribute("src", "../img/ui_grafA1.gif");
                        ((Element) vecDOM.elementAt(87 + gestiona)).setAttribute("width", "13");
                        ((Element) vecDOM.elementAt(87 + gestiona)).setAttribute("height", "13");
                        ((Element) vecDOM.elementAt(86 + gestiona)).appendChild((Element) vecDOM.elementAt(87 + gestiona));
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(88 + gestiona)).setAttribute("src", "../img/ui_grafA2.gif");
                        ((Element) vecDOM.elementAt(88 + gestiona)).setAttribute("width", Integer.toString(anchoBarra));
                        ((Element) vecDOM.elementAt(88 + gestiona)).setAttribute("height", "13");
                        ((Element) vecDOM.elementAt(86 + gestiona)).appendChild((Element) vecDOM.elementAt(88 + gestiona));
                        //Columna 3
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(89 + gestiona)).setAttribute("bgcolor", strColor1);
                        ((Element) vecDOM.elementAt(83 + gestiona)).appendChild((Element) vecDOM.elementAt(89 + gestiona));
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(90 + gestiona)).setAttribute("src", "../img/ui_grafA3.gif");
                        ((Element) vecDOM.elementAt(90 + gestiona)).setAttribute("width", "22");
                        ((Element) vecDOM.elementAt(90 + gestiona)).setAttribute("height", "13");
                        ((Element) vecDOM.elementAt(89 + gestiona)).appendChild((Element) vecDOM.elementAt(90 + gestiona));

                        // Fila A5
                        vecDOM.addElement(doc.createElement("TR"));
                        ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(91 + gestiona));
                        //Columna 1
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(92 + gestiona)).setAttribute("bgcolor", "#000000");
                        ((Element) vecDOM.elementAt(91 + gestiona)).appendChild((Element) vecDOM.elementAt(92 + gestiona));
                        // Fila A5 is the body, at offsets 91 to 97.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(93 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(93 + gestiona)).setAttribute("width", "1");
                        ((Element) vecDOM.elementAt(93 + gestiona)).setAttribute("height", "1");
                        ((Element) vecDOM.elementAt(92 + gestiona)).appendChild((Element) vecDOM.elementAt(93 + gestiona));
                        //Columna 2
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(94 + gestiona)).setAttribute("bgcolor", strColor0);
                        ((Element) vecDOM.elementAt(91 + gestiona)).appendChild((Element) vecDOM.elementAt(94 + gestiona));
                        // The front body cell has a strColor0 background and only a 1x1 spacer, so
                        // its visible height follows the side image in cell 96.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(95 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(95 + gestiona)).setAttribute("width", "1");
                        ((Element) vecDOM.elementAt(95 + gestiona)).setAttribute("height", "1");
                        ((Element) vecDOM.elementAt(94 + gestiona)).appendChild((Element) vecDOM.elementAt(95 + gestiona));
                        //Columna 3
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(96 + gestiona)).setAttribute("bgcolor", strColor1);
                        ((Element) vecDOM.elementAt(91 + gestiona)).appendChild((Element) vecDOM.elementAt(96 + gestiona));
                        // The side image takes the full pixel height. In this branch that value is
                        // never above 200 and never 0.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(97 + gestiona)).setAttribute("src", "../img/ui_grafA5.gif");
                        ((Element) vecDOM.elementAt(97 + gestiona)).setAttribute("width", "22");
                        ((Element) vecDOM.elementAt(97 + gestiona)).setAttribute("height", Integer.toString(obUiDatos.getiTamBarraPixels(i + obUiDatos.getiColumInicioPantallaActual() - 1)));
                        ((Element) vecDOM.elementAt(96 + gestiona)).appendChild((Element) vecDOM.elementAt(97 + gestiona));

                        // Fila A6
                        vecDOM.addElement(doc.createElement("TR"));
                        ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(98 + gestiona));
                        //Columna 1
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(99 + gestiona)).setAttribute("bgcolor", "#000000");
                        ((Element) vecDOM.elementAt(98 + gestiona)).appendChild((Element) vecDOM.elementAt(99 + gestiona));
                        // Fila A6 closes the bar with a 14 px base: a front image as wide as the
                        // bar and a 22 px right piece.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(100 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(100 + gestiona)).setAttribute("width", "1");
                        ((Element) vecDOM.elementAt(100 + gestiona)).setAttribute("height", "14");
                        ((Element) vecDOM.elementAt(99 + gestiona)).appendChild((Element) vecDOM.elementAt(100 + gestiona));
                        //Columna 2
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(101 + gestiona)).setAttribute("bgcolor", strColor0);
                        ((Element) vecDOM.elementAt(98 + gestiona)).appendChild((Element) vecDOM.elementAt(101 + gestiona));
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(102 + gestiona)).setAttribute("src", "../img/ui_grafA6.gif");
                        ((Element) vecDOM.elementAt(102 + gestiona)).setAttribute("width", Integer.toString(intAnchoBarraMillonesima));
                        ((Element) vecDOM.elementAt(102 + gestiona)).setAttribute("height", "14");
                        ((Element) vecDOM.elementAt(101 + gestiona)).appendChild((Element) vecDOM.elementAt(102 + gestiona));
                        //Columna 3
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(103 + gestiona)).setAttribute("bgcolor", strColor1);
                        ((Element) vecDOM.elementAt(98 + gestiona)).appendChild((Element) vecDOM.elementAt(103 + gestiona));
                        // The 22x14 A7 piece closes the right side of the base at offset 104.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(104 + gestiona)).setAttribute("src", "../img/ui_grafA7.gif");
                        ((Element) vecDOM.elementAt(104 + gestiona)).setAttribute("width", "22");
                        ((Element) vecDOM.elementAt(104 + gestiona)).setAttribute("height", "14");
                        ((Element) vecDOM.elementAt(103 + gestiona)).appendChild((Element) vecDOM.elementAt(104 + gestiona));
                        //**************************************************************************
                        //Tabla pie de barra
                        vecDOM.addElement(doc.createElement("TABLE"));
                        ((Element) vecDOM.elementAt(105 + gestiona)).setAttribute("border", "0");
                        ((Element) vecDOM.elementAt(105 + gestiona)).setAttribute("cellspacing", "0");
                        ((Element) vecDOM.elementAt(105 + gestiona)).setAttribute("cellpadding", "0");
                        ((Element) vecDOM.elementAt(70 + gestiona)).appendChild((Element) vecDOM.elementAt(105 + gestiona));
                        //////Fila
                        vecDOM.addElement(doc.createElement("TR"));
                        ((Element) vecDOM.elementAt(105 + gestiona)).appendChild((Element) vecDOM.elementAt(106 + gestiona));
                        ///Columna
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(106 + gestiona)).appendChild((Element) vecDOM.elementAt(107 + gestiona));
                        // Same footer as the zero layout, at offsets 105 to 117.
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(108 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                        ((Element) vecDOM.elementAt(108 + gestiona)).setAttribute("width", Integer.toString(intAnchoBarraMillonesima));
                        ((Element) vecDOM.elementAt(108 + gestiona)).setAttribute("height", "8");
                        ((Element) vecDOM.elementAt(107 + gestiona)).appendChild((Element) vecDOM.elementAt(108 + gestiona));
                        ////Fila
                        vecDOM.addElement(doc.createElement("TR"));
                        ((Element) vecDOM.elementAt(109 + gestiona)).setAttribute("align", "center");
                        ((Element) vecDOM.elementAt(105 + gestiona)).appendChild((Element) vecDOM.elementAt(109 + gestiona));
                        //////Columna
                        vecDOM.addElement(doc.createElement("TD"));
                        ((Element) vecDOM.elementAt(110 + gestiona)).setAttribute("class", "GraficoDetalle" + i);
                        ((Element) vecDOM.elementAt(109 + gestiona)).appendChild((Element) vecDOM.elementAt(110 + gestiona));
                        vecDOM.addElement(doc.createElement("font"));
                        ((Element) vecDOM.elementAt(111 + gestiona)).setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
                        ((Element) vecDOM.elementAt(111 + gestiona)).setAttribute("size", strFontPie);
                        ((Element) vecDOM.elementAt(110 + gestiona)).appendChild((Element) vecDOM.elementAt(111 + gestiona));
                        vecDOM.addElement(doc.createElement("b"));
                        ((Element) vecDOM.elementAt(111 + gestiona)).appendChild((Element) vecDOM.elementAt(112 + gestiona));
                        vecDOM.addElement(doc.createTextNode(obUiDatos.getsNombreColum4(i + obUiDatos.getiColumInicioPantallaActual() - 1)));
                        ((Element) vecDOM.elementAt(112 + gestiona)).appendChild((Text) vecDOM.elementAt(113 + gestiona));
                        vecDOM.addElement(doc.createElement("BR"));
                        ((Element) vecDOM.elementAt(110 + gestiona)).appendChild((Element) vecDOM.elementAt(114 + gestiona));

                        // Enlace de detalle
                        vecDOM.addElement(doc.createElement("a"));
                        ((Element) vecDOM.elementAt(115 + gestiona)).setAttribute("href", "Javascript:GestionaDetalle(" + i + ");");
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(116 + gestiona)).setAttribute("name", "btnDetalle" + i);
                        ((Element) vecDOM.elementAt(116 + gestiona)).setAttribute("border", "0");
                        ((Element) vecDOM.elementAt(116 + gestiona)).setAttribute("src", "../img/ui_grafEnlaceN.gif");
                        ((Element) vecDOM.elementAt(110 + gestiona)).appendChild((Element) vecDOM.elementAt(115 + gestiona));
                        ((Element) vecDOM.elementAt(115 + gestiona)).appendChild((Element) vecDOM.elementAt(116 + gestiona));

                        // Imagen de desglose
                        vecDOM.addElement(doc.createElement("img"));
                        ((Element) vecDOM.elementAt(117 + gestiona)).setAttribute("name", "btnDesglose" + i);
                        ((Element) vecDOM.elementAt(117 + gestiona)).setAttribute("border", "0");
                        ((Element) vecDOM.elementAt(117 + gestiona)).setAttribute("src", "../img/ui_grafBajarD.gif");
                        ((Element) vecDOM.elementAt(110 + gestiona)).appendChild((Element) vecDOM.elementAt(117 + gestiona));

                        // The solid layout adds 48 nodes, offsets 70 to 117.
                        gestiona = gestiona + 48;
                    }
                } else                // Generar barra de más de 200
                {
                    //Generar barra positiva de más de 200
                    // Capa barra
                    vecDOM.addElement(doc.createElement("DIV"));
                    ((Element) vecDOM.elementAt(70 + gestiona)).setAttribute("id", "Barra" + i);
                    ((Element) vecDOM.elementAt(70 + gestiona)).setAttribute("style", "position:absolute; left:" + xbarraInicio + "px; top:" + topBarra + "px; z-index:1");
                    ((Element) vecDOM.elementAt(0)).appendChild((Element) vecDOM.elementAt(70 + gestiona));
                    // Tabla barra
                    vecDOM.addElement(doc.createElement("TABLE"));
                    ((Element) vecDOM.elementAt(71 + gestiona)).setAttribute("border", "0");
                    ((Element) vecDOM.elementAt(71 + gestiona)).setAttribute("cellspacing", "0");

                    ((Element) vecDOM.elementAt(71 + gestiona)).setAttribute("cellpadding", "0");
                    ((Element) vecDOM.elementAt(70 + gestiona)).appendChild((Element) vecDOM.elementAt(71 + gestiona));

                    // Fila 1
                    vecDOM.addElement(doc.createElement("TR"));
                    ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(72 + gestiona));
                    //columna 1
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(72 + gestiona)).appendChild((Element) vecDOM.elementAt(73 + gestiona));
                    // Tall layout for heights above 200. The body splits into a section of height
                    // minus 200, a 12 px and an 8 px cut row, and a fixed 180 px section, which
                    // together add back to the full height: 260 gives 60 + 12 + 8 + 180.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(74 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                    ((Element) vecDOM.elementAt(74 + gestiona)).setAttribute("width", "1");
                    ((Element) vecDOM.elementAt(74 + gestiona)).setAttribute("height", "20");
                    ((Element) vecDOM.elementAt(73 + gestiona)).appendChild((Element) vecDOM.elementAt(74 + gestiona));
                    //columna 2
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(75 + gestiona)).setAttribute("class", "GraficoNumero" + i);
                    ((Element) vecDOM.elementAt(72 + gestiona)).appendChild((Element) vecDOM.elementAt(75 + gestiona));
                    vecDOM.addElement(doc.createElement("DIV"));
                    ((Element) vecDOM.elementAt(76 + gestiona)).setAttribute("align", "center");
                    ((Element) vecDOM.elementAt(75 + gestiona)).appendChild((Element) vecDOM.elementAt(76 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(77 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                    ((Element) vecDOM.elementAt(77 + gestiona)).setAttribute("width", "26");
                    ((Element) vecDOM.elementAt(77 + gestiona)).setAttribute("height", "1");
                    ((Element) vecDOM.elementAt(76 + gestiona)).appendChild((Element) vecDOM.elementAt(77 + gestiona));
                    vecDOM.addElement(doc.createElement("font"));
                    ((Element) vecDOM.elementAt(78 + gestiona)).setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
                    ((Element) vecDOM.elementAt(78 + gestiona)).setAttribute("size", "1");
                    ((Element) vecDOM.elementAt(76 + gestiona)).appendChild((Element) vecDOM.elementAt(78 + gestiona));
                    vecDOM.addElement(doc.createElement("b"));
                    ((Element) vecDOM.elementAt(78 + gestiona)).appendChild((Element) vecDOM.elementAt(79 + gestiona));
                    // The value label is handled as in the other layouts, so cadenaformato is set
                    // in every branch before the x shift reads it.
                    Double de = new Double(obUiDatos.getiTamBarraNum(i + obUiDatos.getiColumInicioPantallaActual() - 1));
                    cadenaformato = de.toString();
                    if (formato != null)
                    {
                        cadenaformato = DOMManager.obtenFormato(formato, cadenaformato);
                    }
                    vecDOM.addElement(doc.createTextNode(cadenaformato));
                    ((Element) vecDOM.elementAt(79 + gestiona)).appendChild((Text) vecDOM.elementAt(80 + gestiona));
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(72 + gestiona)).appendChild((Element) vecDOM.elementAt(81 + gestiona));
                    vecDOM.addElement(doc.createTextNode(" "));
                    ((Element) vecDOM.elementAt(81 + gestiona)).appendChild((Text) vecDOM.elementAt(82 + gestiona));

                    // Fila2
                    vecDOM.addElement(doc.createElement("TR"));
                    ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(83 + gestiona));
                    //Columna 1
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(84 + gestiona)).setAttribute("bgcolor", "#FFFFFF");
                    ((Element) vecDOM.elementAt(83 + gestiona)).appendChild((Element) vecDOM.elementAt(84 + gestiona));
                    // The top row matches the solid layout, at offsets 83 to 90.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(85 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                    ((Element) vecDOM.elementAt(85 + gestiona)).setAttribute("width", "1");
                    ((Element) vecDOM.elementAt(85 + gestiona)).setAttribute("height", "13");
                    ((Element) vecDOM.elementAt(84 + gestiona)).appendChild((Element) vecDOM.elementAt(85 + gestiona));
                    //Columna 2
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(86 + gestiona)).setAttribute("bgcolor", strColor1);
                    ((Element) vecDOM.elementAt(83 + gestiona)).appendChild((Element) vecDOM.elementAt(86 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(87 + gestiona)).setAttribute("src", "../img/ui_grafA1.gif");
                    ((Element) vecDOM.elementAt(87 + gestiona)).setAttribute("width", "13");
                    ((Element) vecDOM.elementAt(87 + gestiona)).setAttribute("height", "13");
                    ((Element) vecDOM.elementAt(86 + gestiona)).appendChild((Element) vecDOM.elementAt(87 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(88 + gestiona)).setAttribute("src", "../img/ui_grafA2.gif");
                    ((Element) vecDOM.elementAt(88 + gestiona)).setAttribute("width", Integer.toString(anchoBarra));
                    ((Element) vecDOM.elementAt(88 + gestiona)).setAttribute("height", "13");
                    ((Element) vecDOM.elementAt(86 + gestiona)).appendChild((Element) vecDOM.elementAt(88 + gestiona));
                    //Columna 3
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(89 + gestiona)).setAttribute("bgcolor", strColor1);
                    ((Element) vecDOM.elementAt(83 + gestiona)).appendChild((Element) vecDOM.elementAt(89 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(90 + gestiona)).setAttribute("src", "../img/ui_grafA3.gif");
                    ((Element) vecDOM.elementAt(90 + gestiona)).setAttribute("width", "22");
                    ((Element) vecDOM.elementAt(90 + gestiona)).setAttribute("height", "13");
                    ((Element) vecDOM.elementAt(89 + gestiona)).appendChild((Element) vecDOM.elementAt(90 + gestiona));

                    // Fila A5
                    vecDOM.addElement(doc.createElement("TR"));
                    ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(91 + gestiona));
                    //Columna 1
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(92 + gestiona)).setAttribute("bgcolor", "#000000");
                    ((Element) vecDOM.elementAt(91 + gestiona)).appendChild((Element) vecDOM.elementAt(92 + gestiona));
                    // Upper body row (91): same cells as the solid body, but the side image height
                    // is reduced by 200.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(93 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                    ((Element) vecDOM.elementAt(93 + gestiona)).setAttribute("width", "1");
                    ((Element) vecDOM.elementAt(93 + gestiona)).setAttribute("height", "1");
                    ((Element) vecDOM.elementAt(92 + gestiona)).appendChild((Element) vecDOM.elementAt(93 + gestiona));
                    //Columna 2
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(94 + gestiona)).setAttribute("bgcolor", strColor0);
                    ((Element) vecDOM.elementAt(91 + gestiona)).appendChild((Element) vecDOM.elementAt(94 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(95 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                    ((Element) vecDOM.elementAt(95 + gestiona)).setAttribute("width", "1");
                    ((Element) vecDOM.elementAt(95 + gestiona)).setAttribute("height", "1");
                    ((Element) vecDOM.elementAt(94 + gestiona)).appendChild((Element) vecDOM.elementAt(95 + gestiona));
                    //Columna 3
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(96 + gestiona)).setAttribute("bgcolor", strColor1);
                    ((Element) vecDOM.elementAt(91 + gestiona)).appendChild((Element) vecDOM.elementAt(96 + gestiona));
                    // Upper body section height: 260 px gives 60, and 201 gives 1.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(97 + gestiona)).setAttribute("src", "../img/ui_grafA5.gif");
                    ((Element) vecDOM.elementAt(97 + gestiona)).setAttribute("width", "22");
                    ((Element) vecDOM.elementAt(97 + gestiona)).setAttribute("height", Integer.toString(obUiDatos.getiTamBarraPixels(i + obUiDatos.getiColumInicioPantallaActual() - 1) - 200));
                    ((Element) vecDOM.elementAt(96 + gestiona)).appendChild((Element) vecDOM.elementAt(97 + gestiona));

                    // Fila corte superior
                    vecDOM.addElement(doc.createElement("TR"));
                    ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(98 + gestiona));
                    //Columna 1
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(99 + gestiona)).setAttribute("bgcolor", "#000000");
                    ((Element) vecDOM.elementAt(98 + gestiona)).appendChild((Element) vecDOM.elementAt(99 + gestiona));
                    // Row above the cut (98): 1 px spacers in the front cells, and the 22x12
                    // corte2 piece on the right.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(100 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                    ((Element) vecDOM.elementAt(100 + gestiona)).setAttribute("width", "1");
                    ((Element) vecDOM.elementAt(100 + gestiona)).setAttribute("height", "1");
                    ((Element) vecDOM.elementAt(99 + gestiona)).appendChild((Element) vecDOM.elementAt(100 + gestiona));
                    //Columna 2
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(101 + gestiona)).setAttribute("bgcolor", strColor0);
                    ((Element) vecDOM.elementAt(98 + gestiona)).appendChild((Element) vecDOM.elementAt(101 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(102 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                    ((Element) vecDOM.elementAt(102 + gestiona)).setAttribute("width", "1");
                    ((Element) vecDOM.elementAt(102 + gestiona)).setAttribute("height", "1");
                    ((Element) vecDOM.elementAt(101 + gestiona)).appendChild((Element) vecDOM.elementAt(102 + gestiona));
                    //Columna 3
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(103 + gestiona)).setAttribute("bgcolor", strColor1);
                    ((Element) vecDOM.elementAt(98 + gestiona)).appendChild((Element) vecDOM.elementAt(103 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(104 + gestiona)).setAttribute("src", "../img/ui_grafCorte2.gif");
                    ((Element) vecDOM.elementAt(104 + gestiona)).setAttribute("width", "22");

                    ((Element) vecDOM.elementAt(104 + gestiona)).setAttribute("height", "12");
                    ((Element) vecDOM.elementAt(103 + gestiona)).appendChild((Element) vecDOM.elementAt(104 + gestiona));

                    // Fila del corte
                    vecDOM.addElement(doc.createElement("TR"));
                    ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(105 + gestiona));
                    //Columna 1
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(106 + gestiona)).setAttribute("bgcolor", strColor1);
                    ((Element) vecDOM.elementAt(105 + gestiona)).appendChild((Element) vecDOM.elementAt(106 + gestiona));
                    // Cut row (105), 8 px high, with all three cells in strColor1.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(107 + gestiona)).setAttribute("src", "../img/ui_grafCorte3.gif");
                    ((Element) vecDOM.elementAt(107 + gestiona)).setAttribute("width", "1");
                    ((Element) vecDOM.elementAt(107 + gestiona)).setAttribute("height", "8");
                    ((Element) vecDOM.elementAt(106 + gestiona)).appendChild((Element) vecDOM.elementAt(107 + gestiona));
                    //Columna 2
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(108 + gestiona)).setAttribute("bgcolor", strColor1);
                    ((Element) vecDOM.elementAt(105 + gestiona)).appendChild((Element) vecDOM.elementAt(108 + gestiona));
                    // corte3a is 6 px wide, which leaves intAnchoBarraMillonesima - 6 for corte3b.
                    // Together they span the bar width: a 105 px bar gives 6 + 99.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(109 + gestiona)).setAttribute("src", "../img/ui_grafCorte3a.gif");
                    ((Element) vecDOM.elementAt(109 + gestiona)).setAttribute("width", "6");
                    ((Element) vecDOM.elementAt(109 + gestiona)).setAttribute("height", "8");
                    ((Element) vecDOM.elementAt(108 + gestiona)).appendChild((Element) vecDOM.elementAt(109 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(110 + gestiona)).setAttribute("src", "../img/ui_grafCorte3b.gif");
                    ((Element) vecDOM.elementAt(110 + gestiona)).setAttribute("width", Integer.toString(intAnchoBarraMillonesima - 6));
                    ((Element) vecDOM.elementAt(110 + gestiona)).setAttribute("height", "8");
                    ((Element) vecDOM.elementAt(108 + gestiona)).appendChild((Element) vecDOM.elementAt(110 + gestiona));
                    //Columna 3
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(111 + gestiona)).setAttribute("bgcolor", strColor1);
                    ((Element) vecDOM.elementAt(105 + gestiona)).appendChild((Element) vecDOM.elementAt(111 + gestiona));
                    // The 22x8 corte4 piece closes the cut on the right, matching the 22 px side
                    // column above and below.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(112 + gestiona)).setAttribute("src", "../img/ui_grafCorte4.gif");
                    ((Element) vecDOM.elementAt(112 + gestiona)).setAttribute("width", "22");
                    ((Element) vecDOM.elementAt(112 + gestiona)).setAttribute("height", "8");
                    ((Element) vecDOM.elementAt(111 + gestiona)).appendChild((Element) vecDOM.elementAt(112 + gestiona));

                    // Fila A5
                    vecDOM.addElement(doc.createElement("TR"));
                    ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(113 + gestiona));
                    //Columna 1
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(114 + gestiona)).setAttribute("bgcolor", "#000000");
                    ((Element) vecDOM.elementAt(113 + gestiona)).appendChild((Element) vecDOM.elementAt(114 + gestiona));
                    // Lower body row (113), laid out like the upper one, with a strColor0 front
                    // and a strColor1 side.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(115 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                    ((Element) vecDOM.elementAt(115 + gestiona)).setAttribute("width", "1");
                    ((Element) vecDOM.elementAt(115 + gestiona)).setAttribute("height", "1");
                    ((Element) vecDOM.elementAt(114 + gestiona)).appendChild((Element) vecDOM.elementAt(115 + gestiona));
                    //Columna 2
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(116 + gestiona)).setAttribute("bgcolor", strColor0);
                    ((Element) vecDOM.elementAt(113 + gestiona)).appendChild((Element) vecDOM.elementAt(116 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(117 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                    ((Element) vecDOM.elementAt(117 + gestiona)).setAttribute("width", "1");
                    ((Element) vecDOM.elementAt(117 + gestiona)).setAttribute("height", "1");
                    ((Element) vecDOM.elementAt(116 + gestiona)).appendChild((Element) vecDOM.elementAt(117 + gestiona));
                    //Columna 3
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(118 + gestiona)).setAttribute("bgcolor", strColor1);
                    ((Element) vecDOM.elementAt(113 + gestiona)).appendChild((Element) vecDOM.elementAt(118 + gestiona));
                    // The lower body section is always 180 px, whatever the bar's height.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(119 + gestiona)).setAttribute("src", "../img/ui_grafA5.gif");
                    ((Element) vecDOM.elementAt(119 + gestiona)).setAttribute("width", "22");
                    ((Element) vecDOM.elementAt(119 + gestiona)).setAttribute("height", "180");
                    ((Element) vecDOM.elementAt(118 + gestiona)).appendChild((Element) vecDOM.elementAt(119 + gestiona));

 // ======================================================================================
                 // Fila A6
                    vecDOM.addElement(doc.createElement("TR"));
                    ((Element) vecDOM.elementAt(71 + gestiona)).appendChild((Element) vecDOM.elementAt(120 + gestiona));
                    //Columna 1
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(121 + gestiona)).setAttribute("bgcolor", "#000000");
                    ((Element) vecDOM.elementAt(120 + gestiona)).appendChild((Element) vecDOM.elementAt(121 + gestiona));
                    // Base row (120) as in the solid layout: a black spacer, the bar-wide A6 image
                    // and the 22 px A7 piece.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(122 + gestiona)).setAttribute("src", "../img/Transparente.gif");
                    ((Element) vecDOM.elementAt(122 + gestiona)).setAttribute("width", "1");
                    ((Element) vecDOM.elementAt(122 + gestiona)).setAttribute("height", "14");
                    ((Element) vecDOM.elementAt(121 + gestiona)).appendChild((Element) vecDOM.elementAt(122 + gestiona));
                    //Columna 2
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(123 + gestiona)).setAttribute("bgcolor", strColor0);
                    ((Element) vecDOM.elementAt(120 + gestiona)).appendChild((Element) vecDOM.elementAt(123 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(124 + gestiona)).setAttribute("src", "../img/ui_grafA6.gif");
                    ((Element) vecDOM.elementAt(124 + gestiona)).setAttribute("width", Integer.toString(intAnchoBarraMillonesima));
                    ((Element) vecDOM.elementAt(124 + gestiona)).setAttribute("height", "14");
                    ((Element) vecDOM.elementAt(123 + gestiona)).appendChild((Element) vecDOM.elementAt(124 + gestiona));
                    //Columna 3
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(125 + gestiona)).setAttribute("bgcolor", strColor1);
                    ((Element) vecDOM.elementAt(120 + gestiona)).appendChild((Element) vecDOM.elementAt(125 + gestiona));
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(126 + gestiona)).setAttribute("src", "../img/ui_grafA7.gif");
                    ((Element) vecDOM.elementAt(126 + gestiona)).setAttribute("width", "22");
                    ((Element) vecDOM.elementAt(126 + gestiona)).setAttribute("height", "14");
                    ((Element) vecDOM.elementAt(125 + gestiona)).appendChild((Element) vecDOM.elementAt(126 + gestiona));
                    //**************************************************************************
                    //Tabla pie de barra
                    vecDOM.addElement(doc.createElement("TABLE"));
                    ((Element) vecDOM.elementAt(127 + gestiona)).setAttribute("border", "0");
                    ((Element) vecDOM.elementAt(127 + gestiona)).setAttribute("cellspacing", "0");
                    ((Element) vecDOM.elementAt(127 + gestiona)).setAttribute("cellpadding", "0");
                    ((Element) vecDOM.elementAt(70 + gestiona)).appendChild((Element) vecDOM.elementAt(127 + gestiona));
                    //////Fila
                    vecDOM.addElement(doc.createElement("TR"));
                    ((Element) vecDOM.elementAt(127 + gestiona)).appendChild((Element) vecDOM.elementAt(128 + gestiona));
                    ///Columna
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(128 + gestiona)).appendChild((Element) vecDOM.elementAt(129 + gestiona));
                    // Footer table at offsets 127 to 139, with the same content as the other
                    // layouts.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(130 + gestiona)).setAttribute("src", "../img/Transparente.gif");

                    ((Element) vecDOM.elementAt(130 + gestiona)).setAttribute("width", Integer.toString(intAnchoBarraMillonesima));
                    ((Element) vecDOM.elementAt(130 + gestiona)).setAttribute("height", "8");
                    ((Element) vecDOM.elementAt(129 + gestiona)).appendChild((Element) vecDOM.elementAt(130 + gestiona));
                    ////Fila
                    vecDOM.addElement(doc.createElement("TR"));
                    ((Element) vecDOM.elementAt(131 + gestiona)).setAttribute("align", "center");
                    ((Element) vecDOM.elementAt(127 + gestiona)).appendChild((Element) vecDOM.elementAt(131 + gestiona));
                    //////Columna
                    vecDOM.addElement(doc.createElement("TD"));
                    ((Element) vecDOM.elementAt(132 + gestiona)).setAttribute("class", "GraficoDetalle" + i);
                    ((Element) vecDOM.elementAt(131 + gestiona)).appendChild((Element) vecDOM.elementAt(132 + gestiona));
                    vecDOM.addElement(doc.createElement("font"));
                    ((Element) vecDOM.elementAt(133 + gestiona)).setAttribute("face", "Verdana, Arial, Helvetica, sans-serif");
                    ((Element) vecDOM.elementAt(133 + gestiona)).setAttribute("size", strFontPie);
                    ((Element) vecDOM.elementAt(132 + gestiona)).appendChild((Element) vecDOM.elementAt(133 + gestiona));
                    vecDOM.addElement(doc.createElement("b"));
                    ((Element) vecDOM.elementAt(133 + gestiona)).appendChild((Element) vecDOM.elementAt(134 + gestiona));
                    vecDOM.addElement(doc.createTextNode(obUiDatos.getsNombreColum4(i + obUiDatos.getiColumInicioPantallaActual() - 1)));
                    ((Element) vecDOM.elementAt(134 + gestiona)).appendChild((Text) vecDOM.elementAt(135 + gestiona));
                    vecDOM.addElement(doc.createElement("BR"));
                    ((Element) vecDOM.elementAt(132 + gestiona)).appendChild((Element) vecDOM.elementAt(136 + gestiona));

                    // Enlace de detalle
                    vecDOM.addElement(doc.createElement("a"));

                    ((Element) vecDOM.elementAt(137 + gestiona)).setAttribute("href", "Javascript:GestionaDetalle(" + i + ");");
                    // The detail link and breakdown image take offsets 137 to 139 and are named
                    // with the on-screen position i, as in the other layouts.
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(138 + gestiona)).setAttribute("name", "btnDetalle" + i);
                    ((Element) vecDOM.elementAt(138 + gestiona)).setAttribute("border", "0");
                    ((Element) vecDOM.elementAt(138 + gestiona)).setAttribute("src", "../img/ui_grafEnlaceN.gif");
                    ((Element) vecDOM.elementAt(132 + gestiona)).appendChild((Element) vecDOM.elementAt(137 + gestiona));
                    ((Element) vecDOM.elementAt(137 + gestiona)).appendChild((Element) vecDOM.elementAt(138 + gestiona));
                    // Imagen de desglose
                    vecDOM.addElement(doc.createElement("img"));
                    ((Element) vecDOM.elementAt(139 + gestiona)).setAttribute("name", "btnDesglose" + i);
                    ((Element) vecDOM.elementAt(139 + gestiona)).setAttribute("border", "0");
                    ((Element) vecDOM.elementAt(139 + gestiona)).setAttribute("src", "../img/ui_grafBajarD.gif");
                    ((Element) vecDOM.elementAt(132 + gestiona)).appendChild((Element) vecDOM.elementAt(139 + gestiona));

                    // The tall layout adds 70 nodes, offsets 70 to 139.
                    gestiona = gestiona + 70;

                }
                // The next bar's x is the current one plus the column step plus the label's length
                // plus 8. With a step of 150 and the label "105.0", the next bar starts 163 px
                // further right, so longer labels push later bars further.
                xbarraInicio = xbarraInicio + inAntchoColumnaMillonesima + (cadenaformato.length() + 8);
            }
        }
        //CIERRE GENERAL
        doc.appendChild((Element) vecDOM.elementAt(0));
        //AGREGA VECTOR CON ELEMENTOS INSTANCIADOS
        return (Element) vecDOM.elementAt(0);
    }
}
