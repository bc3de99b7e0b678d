import es.calteto.druida.DruidaServlet;

/**
 * Servlet de la aplicación: su nombre es la URL a la que envían los formularios, la configuración
 * se lee de druida.cfg y las páginas se transforman con el parser jaxpv11.
 */
public class DruidaAplicacion extends DruidaServlet {

	/**
	 * Called to configure this servlet. The values are fixed here and are not read from the
	 * request.
	 */
	protected void inicio() throws Exception {
		// Must match the URL the forms post to, or their requests will not reach this servlet.
		setServlet("DruidaAplicacion");
		setParser("jaxpv11");
		asignarPropiedades("Propiedades", "druida.cfg");
	}
}
