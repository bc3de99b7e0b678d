import es.calteto.druida.DruidaBase;

/**
 * Objeto de negocio de ejemplo: carga la página ejemplo y rellena su combo con el conector ejemplo.
 */
public class Ejemplo extends DruidaBase {

	public void inicio() throws Exception {
		pagina("ejemplo");
	}

	public void ejecucion() throws Exception {
		asignar("LABEL", "saludo", "Hola desde Druida");
		// Fills the ciudades combo from the rowset of the same name returned by the ejemplo
		// connector.
		asignar("COMBO", "ciudades", conectar("ejemplo"), "ciudades");
	}
}
