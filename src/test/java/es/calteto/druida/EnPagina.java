package es.calteto.druida;

/** Objeto de negocio de las pruebas que rellena la página "pagina". */
public abstract class EnPagina extends DruidaBase {

  public void inicio() throws Exception {
    // Every test object built on this class fills the shared page called pagina.
    pagina("pagina");
  }
}
