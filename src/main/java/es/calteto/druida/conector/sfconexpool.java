/*
 * Holds one pool slot's state for sfconex, which reads and writes its public fields directly:
 * connection, state, timestamps, alias and caller.
 */
package es.calteto.druida.conector;

import java.sql.Connection;

public class sfconexpool
{
  public sfconexpool()
  {
  }

  public Connection Con;
  public byte Estado;
  public long ActivoDesde;
  public long ConexActiva;
  public String Al;
  public String sNombre;
  //Numero de peticiones
  public long numPeti = 0;
  public Object Elemento;
  public long Refresco = 0;
  public String strRefresco = null;

  public String strLlamante = "--";

}
