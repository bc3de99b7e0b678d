/*
 * Stand-in for the Mare library's DTO (the library cannot be had here): a serializable map of
 * typed properties; a typed getter gives its default when the property is missing.
 */
package es.calteto.mare.common.dto;

import es.calteto.mare.common.data.IMareDataSet;

import java.io.Serializable;
import java.util.HashMap;

public class MareDTO implements IMareDTO, IMareDataSet, Serializable {

    private HashMap propiedades = new HashMap();

    public void addProperty(String nombre, Object valor) {
        propiedades.put(nombre, valor);
    }

    public Object getProperty(String nombre) {
        return propiedades.get(nombre);
    }

    private Object get(String nombre, Object defecto) {
        Object valor = propiedades.get(nombre);
        return valor == null ? defecto : valor;
    }

    public String getString(String nombre) {
        return (String) propiedades.get(nombre);
    }

    public Boolean getBoolean(String nombre, Boolean defecto) {
        return (Boolean) get(nombre, defecto);
    }

    public Byte getByte(String nombre, Byte defecto) {
        return (Byte) get(nombre, defecto);
    }

    public Double getDouble(String nombre, Double defecto) {
        return (Double) get(nombre, defecto);
    }

    public Float getFloat(String nombre, Float defecto) {
        return (Float) get(nombre, defecto);
    }

    public Integer getInteger(String nombre, Integer defecto) {
        return (Integer) get(nombre, defecto);
    }

    public Long getLong(String nombre, Long defecto) {
        return (Long) get(nombre, defecto);
    }

    public Short getShort(String nombre, Short defecto) {
        return (Short) get(nombre, defecto);
    }

    public String toString() {
        return propiedades.toString();
    }
}
