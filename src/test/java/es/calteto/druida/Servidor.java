package es.calteto.druida;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Arranca la aplicación (web.xml y servlet reales) en un Jetty embebido, una vez por JVM, con las
 * clases del classpath de las pruebas para compartir el Contexto.
 */
public class Servidor {

  private static String base;

  /**
   * Synchronized and checked on base, so only one server is ever started per JVM.
   */
  public static synchronized String url() throws Exception {
    if (base == null) {
      // Port 0 takes a free port, which is read back from the connector once the server has
      // started.
      Server server = new Server(0);
      WebAppContext app = new WebAppContext("src/main/webapp", "/");
      // The web application loads classes from the test classpath first, so the servlet and the
      // tests share the static Contexto.
      app.setParentLoaderPriority(true);
      app.addServlet("AplicacionConPerfil", "/ConPerfil");
      // El usuario remoto de la petición llega en la cabecera X-Usuario
      HandlerWrapper usuario = new HandlerWrapper() {
        public void handle(String t, Request base, HttpServletRequest req, HttpServletResponse res) throws java.io.IOException, javax.servlet.ServletException {
          String nombre = req.getHeader("X-Usuario");
          if (nombre != null)
            base.setAuthentication(new UserAuthentication("BASIC", new DefaultUserIdentity(new Subject(), () -> nombre, new String[0])));
          super.handle(t, base, req, res);
        }
      };
      usuario.setHandler(app);
      server.setHandler(usuario);
      server.start();
      // The path ends in /DruidaAplicacion, which tests replace to reach /ConPerfil.
      base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
          + "/DruidaAplicacion";
    }
    return base;
  }

  /** Respuesta del servlet a la consulta dada, leída con el juego de caracteres de la página. */
  public static String get(String consulta) throws Exception {
    return get(consulta, null);
  }

  /** Respuesta a la consulta hecha por el usuario remoto dado. */
  public static String get(String consulta, String usuario) throws Exception {
    return get(url(), consulta, usuario);
  }

  /** Respuesta del servlet de la URL dada. */
  public static String get(String servlet, String consulta, String usuario) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(servlet + "?" + consulta).openConnection();
    if (usuario != null)
      con.setRequestProperty("X-Usuario", usuario);
    // Responses of 400 and above are read from the error stream, so error pages come back as text
    // instead of an IOException.
    InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) != -1;)
      out.write(b, 0, n);
    // ISO-8859-1 maps each byte to one char, so no byte of the page is lost or rejected.
    return out.toString("ISO-8859-1");
  }
}
