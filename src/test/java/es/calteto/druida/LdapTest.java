/*
 * Starts an in-memory UnboundID LDAP directory and points the application's LDAP properties at it,
 * so that the LDAP connectors run through the real servlet. The directory holds a base entry, a
 * people unit and two inetOrgPerson entries. The page Personas runs the connector named in the
 * request and writes the connector's ID and each field into a text input. The tests then look for
 * that text in the returned HTML.
 */
package es.calteto.druida;

import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Conector LDAP contra un directorio en memoria en un puerto libre de esta máquina. */
public class LdapTest {

  static InMemoryDirectoryServer directorio;

  @BeforeClass
  public static void directorio() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=druida,dc=es");
    // A null schema turns off schema checking, so these entries are accepted without validation.
    config.setSchema(null);
    directorio = new InMemoryDirectoryServer(config);
    directorio.add("dn: dc=druida,dc=es", "objectClass: top", "objectClass: domain", "dc: druida");
    directorio.add("dn: ou=personas,dc=druida,dc=es", "objectClass: organizationalUnit", "ou: personas");
    directorio.add("dn: uid=ana,ou=personas,dc=druida,dc=es", "objectClass: inetOrgPerson", "uid: ana",
        "cn: Ana Ruiz", "sn: Ruiz", "mail: ana@druida.es", "mail: ana.ruiz@druida.es", "userPassword: secreto");
    directorio.add("dn: uid=luis,ou=personas,dc=druida,dc=es", "objectClass: inetOrgPerson", "uid: luis",
        "cn: Luis Gil", "sn: Gil", "mail: luis@druida.es");
    directorio.startListening();
    // The embedded server is started before the LDAP properties are put into the shared Contexto.
    Servidor.url();
    // JNDI's standard LDAP context factory is used for the connection.
    Contexto.setPropiedad("LDAP.CONTEXT", "com.sun.jndi.ldap.LdapCtxFactory");
    Contexto.setPropiedad("LDAP.HOST", "127.0.0.1");
    Contexto.setPropiedad("LDAP.PORT", String.valueOf(directorio.getListenPort()));
    Contexto.setPropiedad("LDAP.BASEDN", "dc=druida,dc=es");
  }

  @AfterClass
  public static void cierra() {
    // true also closes any client connections still open.
    directorio.shutDown(true);
  }

  public static class Personas extends EnPagina {
    public void ejecucion() throws Exception {
      // The connector name and its uid argument come from the request parameters conector and uid.
      DruidaConector c = conectar(conectorParametro("conector"), conectorParametro("uid"));
      StringBuilder sb = new StringBuilder();
      org.w3c.dom.NodeList campos = c.getXML().getElementsByTagName("CAMPO");
      for (int i = 0; i < campos.getLength(); i++)
        sb.append(((org.w3c.dom.Element) campos.item(i)).getAttribute("NOMBRE")).append('=').append(campos.item(i).getTextContent()).append(';');
      asignar("TEXT", "texto", c.getXML().getAttribute("ID") + ":" + sb);
    }
  }

  @Test
  public void busquedaDeNodosConFiltro() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.LdapTest$Personas&conector=ldap_personas&uid=ana");
    // For ana the connector ID is nodos, followed by cn and both mail values in the order they
    // were added.
    assertTrue(html, html.contains("value=\"nodos:cn=Ana Ruiz;mail=ana@druida.es;mail=ana.ruiz@druida.es;\""));
  }

  @Test
  public void atributosDeUnaEntrada() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.LdapTest$Personas&conector=ldap_atributos&uid=luis");
    assertTrue(html, html.contains("value=\"atributos:"));
    assertTrue(html, html.contains("cn=Luis Gil;"));
    html = Servidor.get("ON=es.calteto.druida.LdapTest$Personas&conector=ldap_atributos&uid=ana");
    assertTrue(html, html.contains("userPassword=c2VjcmV0bw==;"));
    // With LDAP.MAYUSCULAS set to S, attribute names come back in upper case, so cn is read as CN.
    Contexto.setPropiedad("LDAP.MAYUSCULAS", "S");
    try {
      html = Servidor.get("ON=es.calteto.druida.LdapTest$Personas&conector=ldap_atributos&uid=luis");
      assertTrue(html, html.contains("CN=Luis Gil;"));
    } finally {
      // The property goes back to N even on failure, because later requests share the Contexto.
      Contexto.setPropiedad("LDAP.MAYUSCULAS", "N");
    }
  }
}
