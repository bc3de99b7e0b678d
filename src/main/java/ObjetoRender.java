/*
 * Runs the business object named by the request parameter "d3render_comando" and renders its
 * result. inicio prepares the parser and an empty XML document. ejecucion then calls
 * invocarObjetoNegocio and passes the object's XML through transformarRender, storing the output
 * with a "Render:" prefix. Any exception on that path is instead rendered as a script whose
 * drdSets function shows the message in an alert.
 */
import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaBase;
import es.calteto.druida.DruidaBaseComun;

import javax.servlet.http.HttpServletRequest;

public class ObjetoRender extends DruidaBase {

	/**
	 * Reset to null at the start of each ejecucion; a non-null value afterwards means the call
	 * failed and selects the error output.
	 */
	String strErrorGlobal = "";
	
public void ejecucion() throws Exception {

  // This trace mark, and each one below, is built and recorded only when
  // Contexto.getTrazasEnCalienteDesa() is true.
  if (es.calteto.druida.Contexto.getTrazasEnCalienteDesa()) {
    es.calteto.druida.util.Marca oMarca = new es.calteto.druida.util.Marca(new java.util.Date(), getAl(), getRequest(), 
    getRequest().getRemoteHost(), "BA", "ObjetoRender", "I", "-", "S", "Método ejecucion");
    oMarca.setTipoTraza("DES");
    es.calteto.druida.util.Marcador.addMarca(oMarca);
  }

	strErrorGlobal = null;

	String strComandoARender = getRequest().getParameter("d3render_comando");

	java.lang.Object oObjNegocio = null;  

	try 
	{

    if (es.calteto.druida.Contexto.getTrazasEnCalienteDesa()) {
      es.calteto.druida.util.Marca oMarca = new es.calteto.druida.util.Marca(new java.util.Date(), getAl(), getRequest(), 
       getRequest().getRemoteHost(), "BA", "ObjetoRender", "I", "-", "S", "Método ejecucion - invocación al ON=" + strComandoARender);
      oMarca.setTipoTraza("DES");
      es.calteto.druida.util.Marcador.addMarca(oMarca);
    }

    // An unknown command makes this throw, and the catch below turns that into the alert output.
    DruidaBaseComun oON = this.invocarObjetoNegocio(strComandoARender, getRequest());

    if (es.calteto.druida.Contexto.getTrazasEnCalienteDesa()) {
      es.calteto.druida.util.Marca oMarca = new es.calteto.druida.util.Marca(new java.util.Date(), getAl(), getRequest(),      getRequest().getRemoteHost(), "BA", "ObjetoRender", "F", "-", "S", "Método ejecucion - invocación al ON=" + strComandoARender);
      oMarca.setTipoTraza("DES");
      es.calteto.druida.util.Marcador.addMarca(oMarca);
    }

    String strRender = transformarRender("../proyset", oON.getXML());
    // Reached only on success, so strErrorGlobal stays null and this render is kept.
    setRender("Render:"+strRender);
	}
	catch (Exception exception)
	{
	  strErrorGlobal = exception.toString();
  }

  if (strErrorGlobal != null) {
    // The message goes inside a single-quoted script literal, so quotes and line breaks must not
    // survive. Turning ' into " and then " into - maps both kinds of quote to '-' (it's "x"
    // becomes it-s -x-), and CR/LF become spaces.
    strErrorGlobal = strErrorGlobal.replace('\'', '"');
    strErrorGlobal = strErrorGlobal.replace('"', '-');
    strErrorGlobal = strErrorGlobal.replace('\r', ' ');
    strErrorGlobal = strErrorGlobal.replace('\n', ' ');
    setRender("Render:"+"function drdSets() {alert('"+strErrorGlobal+"');}");
  }

  if (es.calteto.druida.Contexto.getTrazasEnCalienteDesa()) {
    es.calteto.druida.util.Marca oMarca = new es.calteto.druida.util.Marca(new java.util.Date(), getAl(), getRequest(),
      getRequest().getRemoteHost(), "BA", "ObjetoRender", "F", "-", "S", "Método ejecucion");
      oMarca.setTipoTraza("DES");
      es.calteto.druida.util.Marcador.addMarca(oMarca);
  }

}

  public void inicio() throws java.lang.Exception {

    if (es.calteto.druida.Contexto.getTrazasEnCalienteDesa()) {
      es.calteto.druida.util.Marca oMarca = new es.calteto.druida.util.Marca(new java.util.Date(), getAl(), getRequest(), 
        getRequest().getRemoteHost(), "BA", "ObjetoRender", "I", "-", "S", "Método Inicio");
      oMarca.setTipoTraza("DES");
      es.calteto.druida.util.Marcador.addMarca(oMarca);
    }

    // setParsear runs before getParser() is used to create the empty document.
    setParsear();
	  esDruidaRender(true);
	  setXML(getParser().crearDocumento());

    if (es.calteto.druida.Contexto.getTrazasEnCalienteDesa()) {
      es.calteto.druida.util.Marca oMarca = new es.calteto.druida.util.Marca(new java.util.Date(), getAl(), getRequest(), 
       getRequest().getRemoteHost(), "BA", "ObjetoRender", "F", "-", "S", "Método Inicio");
      oMarca.setTipoTraza("DES");
      es.calteto.druida.util.Marcador.addMarca(oMarca);
    }

  }
  
  /**
   * Looks up the named object, then initialises it with the request, the hot tracing flag, an
   * empty path, the command name, "ObjetoRender" and this object's parser. It then runs the
   * object's inicio and ejecucion in that order and returns it.
   */
  protected DruidaBase invocarObjetoNegocio(String nombreComandoON, HttpServletRequest oPeticion)throws Exception 
  {
    java.lang.Object oObjetoNegocio = null;
    
    try
    {
      oObjetoNegocio = es.calteto.druida.base.DruidaConstructor.getObjetoNegocio(nombreComandoON);
    }
    catch (Exception e) 
    { 
      throw e; 
    }

    // A lookup that yields null becomes an exception naming the command, so callers never get null
    // back.
    if (oObjetoNegocio == null) {
      throw new Exception("No se ha encontrado el comando " + nombreComandoON);
    }
    DruidaBase oDB = (DruidaBase)oObjetoNegocio;
    oDB.iniciobase(oPeticion, Contexto.getTrazasEnCaliente(), "", nombreComandoON, "ObjetoRender", getParser());
    oDB.inicio();
    oDB.ejecucion();
    return (DruidaBase) oDB;
  }
}
