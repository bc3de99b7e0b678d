/*
 * Runs a business object as a batch process outside the web server and checks the rows it writes
 * through the jdbc_alta connector. Proceso sets up the parser and properties, and the test names
 * Alta by its class name. It calls ejecutaAccion, then reads the table back ordered by id.
 */
package es.calteto.druida;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Un proceso batch ejecuta un objeto de negocio con conectores fuera del servidor web. */
public class BatchTest {

  public static class Proceso extends DruidaBatch {
    protected void inicio() throws Exception {
      setParser("jaxpv11");
      asignarPropiedades("Propiedades", "druida.cfg");
    }
  }

  /**
   * Each call to alta inserts one row, with its values passed to the connector in the order id,
   * nombre.
   */
  public static class Alta extends DruidaBaseBatch {
    void alta(String id, String nombre) throws Exception {
      Vector v = new Vector();
      v.add(id);
      v.add(nombre);
      conectar("jdbc_alta", v);
    }

    public void ejecucion() throws Exception {
      alta("10", "diez");
    }

    public void ejecutarAccion(int accion) throws Exception {
      alta(String.valueOf(10 + accion), "accion");
    }
  }

  @Test
  public void batchQueCambiaLaBaseDeDatos() throws Exception {
    JdbcTest.sql("CREATE TABLE IF NOT EXISTS druida_jdbc (id integer PRIMARY KEY, nombre varchar(20))");
    JdbcTest.sql("DELETE FROM druida_jdbc");
    Proceso batch = new Proceso();
    batch.setConectorAction("es.calteto.druida.BatchTest$Alta");
    batch.ejecutaAccion("2");
    // Expects two rows: "diez" from ejecucion with id 10, and "accion" from ejecutarAccion, whose
    // id is 10 plus the action number and so sorts after it.
    assertEquals("diez;accion;", JdbcTest.sql("SELECT nombre FROM druida_jdbc ORDER BY id"));
  }
}
