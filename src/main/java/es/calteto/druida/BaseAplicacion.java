package es.calteto.druida;

/**
 * Clase BaseAplicacion
 *
 *
 */
public abstract class BaseAplicacion extends DruidaBaseComun
{
}
