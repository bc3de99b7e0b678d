/*
 * Stand-in for an Oracle database, which cannot be had here: a JDBC driver for the URLs
 * "jdbc:oracle-pg:<rest>", whose connections are PostgreSQL's ("jdbc:postgresql:<rest>") and
 * whose callable statements and result sets are also the oracle.jdbc interfaces that
 * conectorPLSQL casts to. A CURSOR out parameter is a PostgreSQL refcursor and getCursor hands
 * back its rows; any other Oracle-only member is not supported. PostgreSQL does the work.
 */
package sustituto.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;

public class Driver implements java.sql.Driver {

    private static final String PREFIJO = "jdbc:oracle-pg:";

    private final java.sql.Driver postgresql = new org.postgresql.Driver();

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Connection real = postgresql.connect("jdbc:postgresql:" + url.substring(PREFIJO.length()), info);
        return (Connection) envuelve(real, Connection.class, Connection.class);
    }

    /** Un objeto que es el interfaz dado y pasa cada llamada JDBC al objeto real. */
    private static Object envuelve(final Object real, final Class jdbc, Class tipo) {
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[] {tipo}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
                String nombre = m.getName();
                if (nombre.equals("getCursor"))
                    return envuelve(((CallableStatement) real).getObject((Integer) a[0]), ResultSet.class, OracleResultSet.class);
                // Oracle lee un OUT numérico con getInt sea cual sea el tipo registrado
                if (nombre.equals("getInt") && real instanceof CallableStatement && m.getParameterTypes()[0] == int.class) {
                    Object valor = ((CallableStatement) real).getObject((Integer) a[0]);
                    return valor == null ? 0 : ((Number) valor).intValue();
                }
                if (nombre.equals("registerOutParameter") && a.length == 2 && a[1].equals(OracleTypes.CURSOR))
                    a = new Object[] {a[0], Types.OTHER};
                Method jdbcMetodo;
                try {
                    jdbcMetodo = (m.getDeclaringClass() == Object.class ? Object.class : jdbc).getMethod(nombre, m.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    throw new SQLFeatureNotSupportedException(nombre);
                }
                try {
                    Object r = jdbcMetodo.invoke(real, a);
                    // Only prepareCall results become Oracle types. Other statements and result
                    // sets stay PostgreSQL's, unlike Oracle's driver, whose all implement the
                    // oracle.jdbc interfaces.
                    return nombre.equals("prepareCall") ? envuelve(r, CallableStatement.class, OracleCallableStatement.class) : r;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIJO);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
