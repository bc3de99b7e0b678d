/*
 * Stand-in for an EJB container, which cannot be had here: the JNDI InitialContextFactory that
 * EJB.CONTEXT names. Its context looks a name up by loading the class of that name and handing
 * back a new instance of it, the application's home object, whose create() gives its bean. Only
 * lookup and close are supported.
 */
package sustituto.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class ContextoInicial implements InitialContextFactory {

    public Context getInitialContext(Hashtable entorno) {
        return (Context) Proxy.newProxyInstance(ContextoInicial.class.getClassLoader(), new Class[] {Context.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
                    if (m.getDeclaringClass() == Object.class)
                        return m.invoke(this, a);
                    // lookup(Name) is not supported here, unlike javax.naming.Context; only a
                    // String name is looked up.
                    if (m.getName().equals("lookup") && a[0] instanceof String)
                        return Class.forName((String) a[0], true, Thread.currentThread().getContextClassLoader())
                            .getConstructor().newInstance();
                    if (m.getName().equals("close"))
                        return null;
                    throw new OperationNotSupportedException(m.getName());
                }
            });
    }
}
