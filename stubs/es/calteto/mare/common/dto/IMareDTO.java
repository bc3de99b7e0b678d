/*
 * Stand-in for the Mare library's DTO interface (the library cannot be had here): the members that
 * the DruidaMare* formatters call, read from a map of typed properties.
 */
package es.calteto.mare.common.dto;

public interface IMareDTO {

    Object getProperty(String nombre);

    String getString(String nombre);

    Boolean getBoolean(String nombre, Boolean defecto);

    Byte getByte(String nombre, Byte defecto);

    Double getDouble(String nombre, Double defecto);

    Float getFloat(String nombre, Float defecto);

    Integer getInteger(String nombre, Integer defecto);

    Long getLong(String nombre, Long defecto);

    Short getShort(String nombre, Short defecto);
}
