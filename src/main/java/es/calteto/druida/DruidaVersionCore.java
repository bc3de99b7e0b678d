package es.calteto.druida;

/**
 * Version del nucleo de Druida que muestra el monitor.
 */
public class DruidaVersionCore {

  public static String drdInfo() {
    // This is the text the monitor shows, so it has to change with each core release.
    return "Druida 3.0";
  }
}
