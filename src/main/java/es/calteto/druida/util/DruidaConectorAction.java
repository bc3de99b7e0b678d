package es.calteto.druida.util;

import es.calteto.druida.Contexto;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
    Se definen los métodos necesarios para implementar el CONECTOR<br>
    Esta clase forma parte de la implementacion del CONECTOR.
*/
public class DruidaConectorAction
{
	//+--------------------------------------------------------------------------------------------
	//Atributos: Privados...
	//+--------------------------------------------------------------------------------------------
	/*
		Atributo que indica si el request actual ha cargado una redirección
		mediante el CONECTOR.
	*/
	private boolean redirectsn = false;

	/*
		Atributo para indicar si en la URL de redirección tiene que ir
		el nombre del objeto de negocio
	*/
	private boolean redirectObjetoNegocio = true;
	
	/*
		Atributo que almacena la URL construida para redireccionar el request actual.
	*/
	private StringBuffer redirecturl = new StringBuffer();

	/*
		Mensaje de aviso a pintar con un alert cuando se va a redireccionar
	*/
	private String redirectmsg = "";

	/*
		Mensaje de javascript que se va a ejecutar al volver al cliente, tras cerrar el alert con el mensaje
	*/
	private String redirectmsgretorno = "";

	
	/*
		Atributo que indica si en la URL de redirección hay que reflejar alguna indicación del Opener.
	*/
	private boolean redirectopener   = false;

	/*
		Atributo que indica si en la URL de redirección mediante aviso debe ir el comando
		que indica que se trataba de un Aviso Modal.
	*/
	private boolean redirectmodal   = false;
	
	/*
		Atributo que mantiene los parametros que van dentro de la URL
	*/
	private HashMap conectorActionParametrosMap;
	
	
	//+--------------------------------------------------------------------------------------------
	/**
	 * Procesa los parámetros que pueda traer el request.
	 * @param request javax.servlet.http.HttpServletRequest
	 * @see javax.servlet.http.HttpServletRequest
	 */
	//+--------------------------------------------------------------------------------------------
	public void comprueba(HttpServletRequest request)
	{
		// "conectorActionOculto" equal to "S" turns on redirection to the opener. A missing
		// parameter or any other value leaves the flag unchanged; nothing here sets it back to
		// false. The null test comes first so equals is never called on null.
		if(conectorParametro("conectorActionOculto", request) != null && conectorParametro("conectorActionOculto", request).equals("S")){
			conectorActionOpener(true);			
		}
		String actionModal = conectorParametro("conectorActionOculto", request);
	
	}
	
	//+--------------------------------------------------------------------------------------------
	/**
	 * Indica que se debe redireccionar a un nuevo objeto de negocio.
	 * @param logica  Lógica de presentacion de la redireccion
	 * @param request  Se incluyen en el object la URL con los par&aacute;metros originales.
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorAction(String logica, HttpServletRequest request)
	{
		// This overload never copies the incoming parameters, so only ON and conectorAction reach
		// the next business object.
		conectorAction(logica, false, request);
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * Indica que se debe redireccionar a un nuevo objeto de negocio.
	 * @param logica  Lógica de presentacion de la redireccion
	 * @param copiardatos Boolean <br>
	 *        true: copia los datos recibidos como parametros en la URL de redireccion<br>
	 *        false: no copia los datos recibidos como parametros en la URL de redireccion
	 * @param request  Se incluyen en el object la URL con los par&aacute;metros originales.
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorAction(String logica, boolean copiardatos, HttpServletRequest request)
	{
		// Every call starts a new map, which discards parameters added earlier through
		// conectorActionParametro or a previous conectorAction. Add parameters only after this
		// call.
		conectorActionParametrosMap = new HashMap();
		redirectsn = true;
		// This restores business-object mode, undoing an earlier conectorURL.
		redirectObjetoNegocio = true;
		
		if(copiardatos)
		{
			Enumeration parametros = request.getParameterNames();
			while (parametros.hasMoreElements()) 
			{
				String nombre = (String) parametros.nextElement();
				// Only the first value of a repeated parameter is kept. For example, "id=1&id=2"
				// stores id=1.
				conectorActionParametrosMap.put(nombre, request.getParameterValues(nombre)[0]);
			}
		}

		// These are written after the copy, so any incoming ON or conectorAction value is
		// overwritten by logica.
		conectorActionParametrosMap.put("ON", logica);
		//Se pone tambien de esta forma, ya que si se realiza un submit del formulario ésto tambien se cargará en el request
		conectorActionParametrosMap.put("conectorAction", logica);

	}
	
	//+--------------------------------------------------------------------------------------------
	/**
	 * Redirecciona a un nuevo objeto de negocio teniendo en cuenta que en realidad estamos en una
	 *		llamada por submit desde una pantalla cargada en un opener
	 * @param opener boolean <br>
	 *        true: redirecciona a la pestaña o ventana inicial<br>
	 *        false: redirecciona a la ventana actual
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorActionOpener(boolean opener)
	{
		// This writes the same field as conectorAvisoModalOpener, so the two setters are
		// interchangeable.
		redirectopener = opener;
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * A&ntilde;ade un par&aacute;metro dentro del objeto CONECTOR.
	 * Los par&aacute;metros a&ntilde;adidos se env&iacute;an al objeto de negocio siguiente.
	 * @param nombre Nombre del par&aacute;metro que se quiere a&ntilde;adir.
	 * @param valor  Valor del par&aacute;metro que se quiere a&ntilde;adir.
	 * @exception java.lang.Exception si no se ha invocado antes conectorAction
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorActionParametro(String nombre, String valor) throws Exception
	{
		// redirectsn is also raised by conectorAviso and conectorURL, but the map only exists once
		// conectorAction or conectorAvisoModal has run. Call one of those first.
		if (redirectsn)
			conectorActionParametrosMap.put(nombre, valor);
		else
			throw new Exception("Metodo conectorAction(Nombre de Logica de presentacion) no invocado");
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * Realiza la construccion del Aviso con el texto indicado. En este tipo de Aviso no
	 *		se redirecciona a ningun otro objeto de negocio, ni se pasan datos como parametros.
	 * @param mensaje  Texto con el mensaje en texto plano. No se permiten etiquetas HTML
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorAviso(String mensaje)
	{
		// In opener mode this window is a popup, so the default return script closes it after the
		// alert. Otherwise no return script is set.
		if (redireccionOpener())
			conectorAviso(mensaje, "window.close();");
		else
			conectorAviso(mensaje, "");
	}
	
	//+--------------------------------------------------------------------------------------------
	/**
	 * Realiza la construccion del Aviso con el texto indicado. En este tipo de Aviso no
	 *		se redirecciona a ningun otro objeto de negocio, ni se pasan datos como parametros.
	 * @param mensaje  Texto con el mensaje en texto plano. No se permiten etiquetas HTML
	 * @param javascript  Texto con el código javascript que se ejecutara al devolver la respuesta
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorAviso(String mensaje, String javascript)
	{
		// A message alone makes redireccion() return true. The parameter map and redirecturl are
		// left untouched.
		redirectsn = true;
		redirectmsg = mensaje;
		redirectmsgretorno = javascript;
	}
	
	//+--------------------------------------------------------------------------------------------
	/**
	 * Realiza la construccion del Aviso, Modal teniendo en cuenta que en realidad estamos en una
	 *		llamada por submit desde una pantalla cargada en un opener
	 * @param ON  Logica de presentacion de la redireccion
	 * @param request  Se incluyen en el object la URL con los par&aacute;metros originales.
	 * @see javax.servlet.ServletRequest
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorAvisoModal(String ON, HttpServletRequest request)
	{
		redirectmodal = true;
		// Parameters are never copied on this path.
		conectorAvisoModal(ON, false, request);
	}
	//+--------------------------------------------------------------------------------------------
	/**
	 * Realiza la construccion del Aviso, Modal teniendo en cuenta que en realidad estamos en una
	 *		llamada por submit desde una pantalla cargada en un opener
	 * @param ON  Logica de presentacion de la redireccion
	 * @param copiardatos Booleano que indica si se deben copiar los parametros recibidos al siguiente objeto de negocio
	 * @param request  Se incluyen en el object la URL con los par&aacute;metros originales.
	 * @see javax.servlet.ServletRequest
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorAvisoModal(String ON, boolean copiardatos, HttpServletRequest request)
	{
		// The modal flag is set before conectorAction, which does not reset it. It stays set for
		// the life of this object.
		redirectmodal = true;
		conectorAction(ON, copiardatos, request);
	}
	
	//+--------------------------------------------------------------------------------------------
	/**
	 * Interviene en la redireccion realizada mediante conectorAviso,Modal
	 *		si se indica true, se salta el objeto de negocio inicial y se lanza, o se
	 *		activa la ventana inicial si ya estaba cargada, y de ahi se carga el aviso modal
	 * @param opener boolean <br>
	 *        true: redirecciona a la pestaña o ventana inicial<br>
	 *        false: redirecciona a la ventana actual
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorAvisoModalOpener(boolean opener)
	{
		// This writes the same field as conectorActionOpener.
		redirectopener = opener;
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * A&ntilde;ade un par&aacute;metro dentro del objeto CONECTOR.
	 * Los par&aacute;metros a&ntilde;adidos se env&iacute;an al objeto de negocio siguiente.
	 * @param nombre Nombre del par&aacute;metro que se quiere a&ntilde;adir.
	 * @param valor  Valor del par&aacute;metro que se quiere a&ntilde;adir.
	 * @exception java.lang.Exception si no se ha invocado antes la redireccion
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorAvisoModalParametro(String nombre, String valor) throws Exception
	{
		// Same precondition as conectorActionParametro: the map exists only after conectorAction
		// or conectorAvisoModal.
		if (redirectsn)
			conectorActionParametrosMap.put(nombre, valor);
		else
			throw new Exception("Metodo conectorAviso(Nombre de Logica de presentacion) no invocado");
	}
		
	//+--------------------------------------------------------------------------------------------
	/**
	 * Obtiene un par&aacute;metro recibido por el objeto CONECTOR.
	 * @param nombre Nombre del par&aacute;metro que se quiere obtener
	 * @param request Se incluyen en el object la URL con los par&aacute;metros originales.
	 * @return  Valor del parámetro, o null si no hay request
	 * @see javax.servlet.ServletRequest
	 */
	//+--------------------------------------------------------------------------------------------
	public String conectorParametro(String nombre, HttpServletRequest request)
	{
		String result = null;
		
		// With no request, the result is null instead of an exception, and callers must test for
		// null. With a request, a missing parameter also gives null.
		if(request != null)
			result = request.getParameter(nombre);

		return result;
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * Indica que se debe redireccionar a una URL.
	 * @param ruta  Ruta completa hacia la nueva URL
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorURL(String ruta)
	{
		redirectsn = true;
		// This replaces the whole URL, so parameters appended before this call are lost.
		redirecturl = new StringBuffer(ruta);
		
		// This leaves business-object mode. A later conectorAction switches it back on.
		redirectObjetoNegocio = false;
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * Añade un parámetro a una redireccion realizada mediante <code>conectorURL</code>.
	 * Al montar el parametro, no se comprueba si el caracter separador "&" ha sido usado en la redireccion y
	 *		siempre se añade antes del parametro.
	 * @param nor  Nombre del parametro
	 * @param valor   Valor a añadir al parámetro
	 * @exception java.lang.Exception si no se ha invocado antes la redireccion
	 */
	//+--------------------------------------------------------------------------------------------
	public void conectorURLParametro(String nor, String valor)  throws Exception
	{
		if (redirectsn)
			redirecturl.append("&").append(nor).append("=").append(valor);
		else
			throw new Exception("Metodo conectorAction(Nombre de Logica de presentacion) no invocado");
	}
	

	//+--------------------------------------------------------------------------------------------
	/**
	 * Genera el HTML para el resultado de los procesos tras utilizar el método <code>conectorAction</code>.
	 * @param res Se introduce el response para redireccionar hacia el siguiente objeto de negocio.
	 * @exception java.lang.Exception
	 */
	//+--------------------------------------------------------------------------------------------
	public void generaHTMLAction(HttpServletResponse res) throws Exception
	{
		// Branches are tested in order. Opener plus modal opens the dialog over the opener. Modal
		// alone opens it over this window. Otherwise the page shows the alert and submits form1.
		if (redireccionOpener())
		{
			//+++++++++++++++++++++++  INICIO
			if (redireccionOpenerModal()) //Esto suceder cuando hay que hacer un aviso modal sobre la ventana inicial
			{


				// Only head and the opening body tag are written here. The onload handlers submit
				// document.form1, so the caller must write a form with that name after this
				// output.
				res.getOutputStream().println("<head><script>");
				res.getOutputStream().println("if (opener){");
				
				//Mediante este proceso lo primero que se hace es que los avisos se ponen sobre la pestaña
				// o ventana inicial y se asegura que ésta esta oculta o no esta ocupada
				res.getOutputStream().println("	opener.focus();if (opener.window.oculta_frmOculto) {opener.d3ocupado_ocultar('d3general');}window.focus();");
				
				//Con esto se cancela la espera de resultados de conectorAction en el opener
				res.getOutputStream().println("	if (opener.conectorActionV) {opener.conectorActionV=null;}");
				res.getOutputStream().println("}");


				// getQueryString starts with "&", so the dialog URL looks like "servlet?&ON=X".
				// The dialog is 464 by 140 pixels, and the script waits in showModalDialog until
				// it closes.
				res.getOutputStream().println("window.opener.focus();var anchoModal=\"464\";var altoModal=\"140\";var urlModal=\"" + Contexto.getServlet() + "?" + getQueryString() + "\";var parametroModal=\"valor cadena que se le pasa como parametro\";var vretorno = window.opener.showModalDialog(urlModal,parametroModal,\"center=1;dialogWidth:\"+anchoModal+\"px;dialogHeight:\"+altoModal+\"px;status:0;scroll:0;help:0;resizable=0;\");");
			
				res.getOutputStream().println("</script></head>");


				// An opener with no window name is given one so form1 can target it. The popup
				// then closes itself.
				res.getOutputStream().println("<body onload='if (!opener.name) {opener.name=\"d3opener\";} document.form1.target=opener.name;document.form1.submit();self.close();'>");
			}
			else
			{
				res.getOutputStream().println("<head><script>");
				
				res.getOutputStream().println("if (opener){");
				
				//Mediante este proceso lo primero que se hace es que los avisos se ponen sobre la pestaña
				// o ventana inicial y se asegura que ésta esta oculta o no esta ocupada
				res.getOutputStream().println("	opener.focus();if (opener.window.oculta_frmOculto) {opener.d3ocupado_ocultar('d3general');}window.focus();");
				
				//Con esto se cancela la espera de resultados de conectorAction en el opener
				res.getOutputStream().println("	if (opener.conectorActionV) {opener.conectorActionV=null;}");
				res.getOutputStream().println("}");

				// The message is made single-line and its double quotes become single quotes so it
				// fits in the double-quoted alert literal. For example, a message spanning two
				// lines that contains "no" becomes one line containing 'no'. An empty message
				// prints a blank line.
				res.getOutputStream().println((redireccionMensaje().equals(""))?"":("alert(\"" + redireccionMensaje().replace('\n', ' ').replace('\r', ' ').replace('\"', '\'') + "\");"));

								
				res.getOutputStream().println("</script></head>");


				res.getOutputStream().println("<body onload='if (!opener.name) {opener.name=\"d3opener\";} document.form1.target=opener.name;document.form1.submit();self.close();'>");
			}
			//+++++++++++++++++++++++  FIN
		}
		else if (redireccionOpenerModal())
		{
			//Manera de realizar un Aviso - Modal desde una redireccion
			res.getOutputStream().println("<script>var anchoModal=\"464\";var altoModal=\"140\";var urlModal=\"" + Contexto.getServlet() + "?" + getQueryString() + "\";var parametroModal=\"valor cadena que se le pasa como parametro\";var vretorno = window.showModalDialog(urlModal,parametroModal,\"center=1;dialogWidth:\"+anchoModal+\"px;dialogHeight:\"+altoModal+\"px;status:0;scroll:0;help:0;resizable=0;\");</script>");
			// Nothing is submitted in this branch.
			res.getOutputStream().println("<body onload=''>");
		}
		else
		{
			// Same escaping as the opener branch, wrapped in its own script tag because this
			// branch opens no head.
			res.getOutputStream().println((redireccionMensaje().equals(""))?"":("<script>alert(\"" + redireccionMensaje().replace('\n', ' ').replace('\r', ' ').replace('\"', '\'') + "\");</script>"));
			
			res.getOutputStream().println("<body onload='document.form1.submit()'>");
		}

	}
		
	//+--------------------------------------------------------------------------------------------
	/**
	 * Genera el javascript para el resultado de los procesos tras utilizar el método <code>conectorAction2</code>.
	 * @param res Se introduce el response para redireccionar hacia el siguiente objeto de negocio.
	 * @param urlDefecto URL sobre la que se abre el aviso modal
	 * @exception java.lang.Exception
	 */
	//+--------------------------------------------------------------------------------------------
	public void generaHTMLAction2(HttpServletResponse res, String urlDefecto) throws Exception
	{
		// This method writes only script statements and never opens the script tag. Every branch
		// ends with "}" followed by "</script></head>", so the caller must already have written
		// head, an open script and an open "{" block.
		if (redireccionOpener())
		{
			//+++++++++++++++++++++++  INICIO
			if (redireccionOpenerModal()) //Esto suceder cuando hay que hacer un aviso modal sobre la ventana inicial
			{


				String hacerFocus = "";


				//el aviso modal se abre sobre el opener, poniendolo antes activo con focus()
				res.getOutputStream().println(
					"window.opener.focus();var anchoModal=\"464\";var altoModal=\"140\";var urlModal=\"" + urlDefecto + "?" + getQueryString() + "\";var parametroModal=\"valor cadena que se le pasa como parametro\";var vretorno = window.opener.showModalDialog(urlModal,parametroModal,\"center=1;dialogWidth:\"+anchoModal+\"px;dialogHeight:\"+altoModal+\"px;status:0;scroll:0;help:0;resizable=0;\");");
				
				// Opener clean-up runs only after the modal dialog returns.
				res.getOutputStream().println("if (opener){opener.focus();if (opener.window.oculta_frmOculto) {opener.d3ocupado_ocultar('d3general');}window.focus();if (opener.conectorActionV) {opener.conectorActionV=null;}}");

				res.getOutputStream().println((redireccionMensaje().equals(""))?"":("alert(\"" + redireccionMensaje().replace('\n', ' ').replace('\r', ' ').replace('\"', '\'') + "\");"));
				// The return script comes after the alert, so it runs once the alert is dismissed.
				// An empty script prints a blank line.
				res.getOutputStream().println(redireccionMensajeRetorno());

				
				res.getOutputStream().println("window.close();}</script></head>");

			}
			else
			{

				res.getOutputStream().println("if (opener){opener.focus();if (opener.window.oculta_frmOculto) {opener.d3ocupado_ocultar('d3general');}window.focus();if (opener.conectorActionV) {opener.conectorActionV=null;}}");
				res.getOutputStream().println((redireccionMensaje().equals(""))?"":("alert(\"" + redireccionMensaje().replace('\n', ' ').replace('\r', ' ').replace('\"', '\'') + "\");"));
				res.getOutputStream().println(redireccionMensajeRetorno());

				// form1 is submitted only when at least one parameter exists. After a plain
				// conectorAviso the map is null and nothing is submitted.
				res.getOutputStream().println(((redireccionParametros().equals(""))?"":"if (!opener.name) {opener.name=\"d3opener\";} document.form1.target=opener.name;document.form1.submit();"));
				res.getOutputStream().println("self.close();}</script></head>");


			}
			//+++++++++++++++++++++++  FIN
		}
		else if (redireccionOpenerModal())
		{
			//Manera de realizar un Aviso - Modal 
			res.getOutputStream().println("var anchoModal=\"464\";var altoModal=\"140\";var urlModal=\"" + urlDefecto + "?" + getQueryString() + "\";var parametroModal=\"valor cadena que se le pasa como parametro\";var vretorno = window.showModalDialog(urlModal,parametroModal,\"center=1;dialogWidth:\"+anchoModal+\"px;dialogHeight:\"+altoModal+\"px;status:0;scroll:0;help:0;resizable=0;\");");
			res.getOutputStream().println("}</script></head>");
		}
		else
		{
			//debido a que no tiene window.open no se tiene que hacer ningun focus
			res.getOutputStream().println((redireccionMensaje().equals(""))?"":("alert(\"" + redireccionMensaje().replace('\n', ' ').replace('\r', ' ').replace('\"', '\'') + "\");"));
			res.getOutputStream().println(redireccionMensajeRetorno());


			// Same rule: no parameters means no submit.
			res.getOutputStream().println((redireccionParametros().equals(""))?"":"document.form1.submit();");
			// The busy layer is hidden in the opener and, when present, in the opener's own
			// opener.
			res.getOutputStream().println("if (opener){ opener.d3ocupado_ocultar('d3general'); if (this.opener.opener){ opener.opener.d3ocupado_ocultar('d3general'); } }}</script></head>");

		}
			
	}
		
	//+--------------------------------------------------------------------------------------------
	/**
	 * Devuelve el QueryString a enviar en un submit
	 * @return String con los parametros en formato "&nombre=valor"
	 */
	//+--------------------------------------------------------------------------------------------
	public String getQueryString()
	{
		// The map stays null until conectorAction runs, so before that the query string is empty.
		if(conectorActionParametrosMap == null)
			return "";
			
		StringBuffer params = new StringBuffer(); 
		Iterator it2 = conectorActionParametrosMap.keySet().iterator();
		String key1 = null;
		while(it2.hasNext())
		{
			try
			{
				key1 = (String)it2.next();
				
				// Each entry is prefixed with "&", so {ON=X} gives "&ON=X". Double quotes become
				// &quot; so the string fits in the double-quoted urlModal literal. Order follows
				// HashMap iteration, not insertion. A non-String value drops only that entry.
				params.append(new StringBuffer("&").append(key1).append("=").append(DruidaUtils.drd30_Reemplazar((String) conectorActionParametrosMap.get(key1), "\"", "&quot;")).toString());
			}
			catch(Exception ex)
			{
				// se ignora el parametro que no se puede incluir
			}
		}
		return params.toString();
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * Indica si es necesario redireccionar a otro objeto de negocio.
	 * @return  Booleano <br>
	 *          <strong>true:</strong>Si se debe redireccionar. <br>
	 *          <strong>false:</strong>no hay que redireccionar.
	 */
	//+--------------------------------------------------------------------------------------------
	public boolean redireccion()
	{
		return redirectsn;
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * Devuelve el mensaje de aviso a mostrar en el alert.
	 * @return mensaje de aviso
	 */
	//+--------------------------------------------------------------------------------------------
	public String redireccionMensaje()
	{
		return redirectmsg;
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * Devuelve el texto del javascript que se ejecutara al volver al cliente, tras cerrar la ventana del mensaje de alert
	 * @return codigo javascript de retorno
	 */
	//+--------------------------------------------------------------------------------------------
	public String redireccionMensajeRetorno()
	{
		return redirectmsgretorno;
	}	
	
	//+--------------------------------------------------------------------------------------------
	/**
	 * @return boolean Booleano <br>
	 *         true si en la URL de redirección debe ir el nombre del objeto de negocio
	 */
	//+--------------------------------------------------------------------------------------------
	public boolean redireccionObjetoNegocio()
	{
		return redirectObjetoNegocio;
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * @return boolean <br>
	 *         true si la redirección se realiza sobre el opener
	 */
	//+--------------------------------------------------------------------------------------------
	public boolean redireccionOpener()
	{
		return redirectopener;
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * Devuelve un booleano que indica si en el request a cargar hay que indicar que es un Aviso - Modal.
	 * @return boolean Booleano <br>
	 */
	//+--------------------------------------------------------------------------------------------
	public boolean redireccionOpenerModal()
	{
		return redirectmodal;
	}

	//+--------------------------------------------------------------------------------------------
	/**
	 * Devuelve en un String todos los par&aacute;metros que se incluir&aacute;n 
	 *		en el request en formato <code>input</code> de html.
	 * @return  String
	 */
	//+--------------------------------------------------------------------------------------------
	public String redireccionParametros()
	{
		if(conectorActionParametrosMap == null)
			return "";
	
		StringBuffer params = new StringBuffer(); 
		Iterator it2 = conectorActionParametrosMap.keySet().iterator();
		String key = null;
		while(it2.hasNext())
		{
			try
			{
				key = (String)it2.next();

				// Names escape ' because NAME is single-quoted, and values escape " because VALUE
				// is double-quoted. For example, key o'k with value a"b gives NAME='o&#39;k'
				// VALUE="a&quot;b". Each input ends with CRLF.
				params.append(new StringBuffer("<INPUT TYPE='hidden' NAME='").append(DruidaUtils.drd30_Reemplazar(key, "'", "&#39;")).append("' VALUE=\"").append(DruidaUtils.drd30_Reemplazar((String) conectorActionParametrosMap.get(key), "\"", "&quot;")).append("\">").append("\r\n").toString());
			}
			catch(Exception ex)
			{
				// se ignora el parametro que no se puede incluir
			}
		}
		return params.toString();
	}
	
}
