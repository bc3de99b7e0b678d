/*
 * Sends objects to business pages through DruidaStub over the embedded server. Eco answers the
 * posted object prefixed with "eco:", or an Exception when it receives "error". Fijo always
 * answers 7.
 */
package es.calteto.druida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import es.calteto.druida.util.DruidaStub;

import java.net.URL;

import org.junit.Test;

/** Túnel de objetos de DruidaStub a un objeto de negocio. */
public class StubTest {

  public static class Eco extends DruidaBase {
    public void inicio() throws Exception {
      // Eco asks for the stub tunnel in inicio; Fijo does not, so its URL adds stub=si instead.
      stub();
    }

    public void ejecucion() throws Exception {
      if ("error".equals(getStub()))
        setStub(new Exception("objeto rechazado"));
      else
        setStub("eco:" + getStub());
    }
  }

  public static class Fijo extends DruidaBase {
    public void inicio() throws Exception {
    }

    public void ejecucion() throws Exception {
      // The page answers an Integer, which assertEquals compares equal to a boxed 7.
      setStub(new Integer(7));
    }
  }

  @Test
  public void idaYVueltaDeUnObjeto() throws Exception {
    assertEquals("eco:hola", new DruidaStub(new URL(Servidor.url() + "?ON=es.calteto.druida.StubTest$Eco")).doPost("hola"));
    assertEquals(7, new DruidaStub(new URL(Servidor.url() + "?ON=es.calteto.druida.StubTest$Fijo&stub=si")).doPost("x"));
  }

  @Test
  public void unaExcepcionSeLanzaEnElCliente() throws Exception {
    try {
      // The page answers an Exception, and the client is expected to throw it with the same
      // message.
      new DruidaStub(new URL(Servidor.url() + "?ON=es.calteto.druida.StubTest$Eco")).doPost("error");
      fail();
    } catch (Exception e) {
      assertEquals("objeto rechazado", e.getMessage());
    }
  }
}
