package es.calteto.druida;

/**
 * Compone los mensajes de error de Druida indicando la clase que los origina.
 */
public class DruidaMensaje {

  /**
   * @param origen Clase que produce el mensaje
   * @param mensaje Texto del mensaje
   * @return El mensaje precedido de su origen
   */
  public static String em(String origen, String mensaje) {
    return origen + ": " + mensaje;
  }

  /**
   * Sustituye en el mensaje la primera cadena %s por p1 y la segunda por p2.
   */
  public static String em(String origen, String mensaje, String p1, String p2) {
    // Only the first two %s are replaced; any later ones stay as they are. For example, em("X",
    // "falta %s en %s", "a", "b") gives "X: falta a en b".
    String texto = mensaje;
    int pos = texto.indexOf("%s");
    if (pos != -1) {
      texto = texto.substring(0, pos) + p1 + texto.substring(pos + 2);
      // The search restarts after the inserted p1, so a %s inside p1 is left alone. String.valueOf
      // matches the "null" text that concatenation writes when p1 is null.
      pos = texto.indexOf("%s", pos + String.valueOf(p1).length());
      if (pos != -1)
        texto = texto.substring(0, pos) + p2 + texto.substring(pos + 2);
    }
    return em(origen, texto);
  }
}
