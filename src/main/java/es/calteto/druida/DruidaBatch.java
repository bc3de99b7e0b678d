package es.calteto.druida;

import es.calteto.druida.base.DruidaConstructor;
import es.calteto.druida.base.ObjetoNegocio;
import es.calteto.druida.parser.ParserBase;

import java.util.HashMap;
import java.util.Vector;

/**
 *    Clase DruidaBatch
 *
 *    Heredar de esta clase abstracta cuando se quiere implementar un Servicio
 *    batch. El método inicio tendrá que ser implementado.
*/

public abstract class DruidaBatch
{
  /*! \cond PDV */
  private HashMap oSesion=new HashMap();

  private String nombreON = null;
  private ParserBase oParser = null;
  private String theParser  = null;
  private String AppServlet = null;

  private boolean trz = false;
  private String pathtrazas = "";

  private String DruidaConexPool = "S";

  // Vector de propiedades de la aplicacion
  Vector vPropiedades = new Vector();


  private ObjetoNegocio miON = null;

  /*! \endcond */

  /**
   *    Constructor de DruidaBatch
  */

  public DruidaBatch()
  {
    // inicio() is abstract and called from this constructor, so subclass field initializers have
    // not run yet when it executes. inicio must call setParser, since getObjetoParser reads
    // theParser right after. Errors are only printed, so a failed start leaves oParser null
    // instead of throwing.
    try
    {
      // Se obtienen las propiedades con el path del fichero de configuracion
      propiedad("XML.GUI");
      propiedad("XML.DAT");

      // Se llama al metodo inicio
      inicio();
      // Parseador
      oParser=getObjetoParser(theParser);
    }
    catch (Exception e)
    {
      System.out.println("Error en inicio: "+e.toString());
      e.printStackTrace();
    }
  }



  /**
   *    Asigna las propiedades de la aplicación.
   *
	*    @param  servlet      Servlet que se le asigna la propiedad.
	*    @param  valor        Valor de la propiedad.
   */

  protected void asignarPropiedades(String servlet,String valor)throws Exception
  {
    new Contexto(servlet,vPropiedades,valor);
  }

  /**
   *    Ejecuta la acción indicada (un número en texto) sobre el objeto de negocio activo
   *    y recoge su sesión.
   *
	*    @exception  Exception        No permite tratar las excepciones notificadas.
   */

  /*! \cond PDV */
  public void ejecutaAccion(String tmp) throws java.lang.Exception {
    try {
      // A non-numeric text and the text "-1" both leave xx at -1, so no action runs, but the
      // session is still copied back. Every exception, including a null miON before servicio, is
      // printed and swallowed.
      int xx = -1;
      try{ xx = java.lang.Integer.parseInt(tmp);} catch (NumberFormatException e){}
      if (xx != -1) miON.ejecutarAccion(xx);
      oSesion = miON.getSesion();
    }  catch (Exception e) {
    System.out.println("Error en DruidaBatch");
      e.printStackTrace();
    }
  }
  /*! \endcond */

  /**
   * Getter de nombreON, nombre del objeto de negocio invocado.
   * @return The ON activo al ejecutar el método.
   */
  /*! \cond PDV */
  public String getON(){
  return nombreON;
  }
  /*! \endcond */

  /**
   * Getter del objeto de Negocio de nombre "ON".
   *
   * @param ON Nombre del comando que se invoca.
   */
  /*! \cond PDV */
  public ObjetoNegocio getObjetoNegocio(String ON)throws Exception
  {
    // "DruidaTrazas" never yields an object. preparaObjetoNegocio then returns null without
    // calling iniciobase.
    if (ON.equals("DruidaTrazas")) return null;
    return (ObjetoNegocio)DruidaConstructor.getObjetoNegocio(ON);
  }
  /*! \endcond */

  public ParserBase getObjetoParser(String sParser) throws java.lang.ClassNotFoundException, Exception {
    oParser = (ParserBase)DruidaConstructor.getObjetoNegocio(sParser);
    if (oParser == null) throw new Exception("No se ha podido definir el parser");
    // Also registers the parser globally in Contexto.
    Contexto.setParser(oParser);
    return oParser;
  }

  /**
   *    Implementar. Inicializar todos los recursos necesarios para el correcto
   *    funcionamiento de la aplicacion.
   *
	*    @exception  Exception No permite tratar las excepciones notificadas.
   */

  protected abstract void inicio() throws Exception;


  /**
   *    Prepara un objeto de negocio.
   *
	*    @param  ON              Nombre del objeto de negocio
	*    @return                 Objeto de negocio que te devuelve
   */
  /*! \cond PDV */
  protected synchronized ObjetoNegocio preparaObjetoNegocio(String ON)throws Exception
  {
    ObjetoNegocio on = getObjetoNegocio(ON);
    if (on != null) {
      // Batch objects get a null request. Tracing and path come from this instance's fields.
      on.iniciobase(null, trz, pathtrazas, ON, AppServlet, oParser);
    }
   return on;
  }
  /*! \endcond */

  /**
   *    Indica que se añada en el vector de valores la propiedad
   *    a leer en el momento de cargar el servlet.
   */

  /*! \cond PDV */
  protected void propiedad(String p) throws Exception
  {
    vPropiedades.addElement(p);
  }
  /*! \endcond */

  protected void propiedadGrupo(String grupoP) throws Exception {
    // Only the "ORACLE" group adds anything. DruidaConexPool is never changed from "S" in this
    // class, so the JDBC keys are the ones registered.
    if (grupoP.equals("ORACLE"))
      if (DruidaConexPool.equals("S"))
      {
        this.propiedad("JDBC.URL");
        this.propiedad("JDBC.USER");
        this.propiedad("JDBC.PASSWORD");
        this.propiedad("JDBC.DRIVER");
        this.propiedad("JDBC.MAXCONN");

      }
      else this.propiedad("DATASOURCE");
  }


  /**
   *    Prepara y ejecuta una vez el objeto de negocio activo.
   *
	*    @exception              Exception No permite tratar las excepciones notificadas.
   */

  /*! \cond PDV */
  public void servicio() throws Exception
  {
    miON = null;
    miON = preparaObjetoNegocio(nombreON);
    // The session is set before inicio so the object can read it during initialisation.
    miON.setSesion(oSesion);
    miON.inicio();
    miON.ejecucion();
    miON.getXML();
  }
  /*! \endcond */

	/**  Llama al servicio.
  * @param  nombreON El componente LO invocado.
	*/
  /*! \cond PDV */
  public void setConectorAction(String nombreON) {
    setON(nombreON);
    try{
      // Failures are printed, not propagated to the caller.
      this.servicio();
    } catch (Exception e) {
      System.out.println("Error en DruidaBatch");
    e.printStackTrace();
    }
  }
  /*! \endcond */

	/**
	 * Establece el nombre del objeto de negocio que se quiere ejecutar.
  * @param  ON El componente LO invocado.
	*/

  /*! \cond PDV */
  public void setON(String ON){
    nombreON=ON;
  }
  /*! \endcond */

  protected synchronized void setParser(String parser) {
    // Llenamos el path
    if (theParser == null)
      theParser = "es.calteto.druida.parser."+parser;
  }

    /**
     * Definir una propiedad sin leer del configuration servlet.
     *    @param clave           Nombre de la propiedad
     *    @param valor           Valor
     */
    protected void setPropiedad(String clave, String valor)throws Exception{
       Contexto.setPropiedad(clave,valor);
    }

    protected void setPropiedad(String clave, String valor, String path) throws Exception{
        Contexto.setPropiedad(clave,valor,path);
    }
}
