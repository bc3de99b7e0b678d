/*
 * Stand-in for the Mare library's data set interface (the library cannot be had here): the one
 * member DruidaMareEntrada calls.
 */
package es.calteto.mare.common.data;

public interface IMareDataSet {

    void addProperty(String nombre, Object valor);
}
