import javax.servlet.http.HttpServletRequest;

/** Servlet de una aplicación con navegación por perfiles: el perfil llega en el parámetro perfil. */
public class AplicacionConPerfil extends DruidaAplicacion {

  protected String getPerfil(HttpServletRequest request) {
    // Null when the request has no perfil parameter.
    return request.getParameter("perfil");
  }
}
