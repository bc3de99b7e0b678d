/*
 * Stand-in for the Mare library's JDBC record set (the library cannot be had here): the list of
 * records, each a Vector of column values, that DruidaMareTABLA hands to the EJB connector.
 */
package es.calteto.mare.common.mii.services.jdbcservice;

import java.io.Serializable;
import java.util.Vector;

public class RecordSet implements Serializable {

    private Vector records;

    public RecordSet(Vector records) {
        this.records = records;
    }

    public Vector getRecords() {
        return records;
    }
}
