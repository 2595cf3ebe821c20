/*
 * Turns calls on a dynamic proxy of the served interface into invocations of one RmiInvoker; each
 * call carries the session id, method name, declared parameter type names and arguments. connect()
 * looks the invoker up and logs in lazily under the instance lock, storing invoker and sessionId
 * together. close() swaps both out and logs out, and the next call logs in again. call() maps
 * remote failures to what the called method can declare.
 */
package ru.garmebex.remote.api.myrmi;

import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Locale;

/**
 * Client of an interface served over RMI by the core's server. The registry and the served object
 * share one port, and the object is bound under the interface's class name. The first call
 * connects and logs in; every call then runs on the server in that session, with this client's
 * locale.
 *
 * @param <T> the served interface
 */
public class RmiClientServiceImpl<T> implements AutoCloseable {
    private final Class<T> interfaceClass;
    private final String host;
    private final int port;
    private final String loginMethodName;
    private final String logoutMethodName;
    private final String login;
    private final String password;
    private final Locale locale;
    private final T proxy;

    /**
     * Set together by the first call, cleared by close().
     */
    private RmiInvoker invoker;
    /**
     * These fields are only read and written inside synchronized code, so a call never pairs one
     * login's invoker with another login's session id.
     */
    private String sessionId;

    public RmiClientServiceImpl(Class<T> interfaceClass, String host, int port, String loginMethodName,
                                String logoutMethodName, String login, String password, Locale locale) {
        this.interfaceClass = interfaceClass;
        this.host = host;
        this.port = port;
        this.loginMethodName = loginMethodName;
        this.logoutMethodName = logoutMethodName;
        this.login = login;
        this.password = password;
        this.locale = locale;
        // The handler ignores the proxy argument p and uses the field, so the identity checks in
        // call() compare against this same instance.
        this.proxy = interfaceClass.cast(Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                new Class<?>[]{interfaceClass}, (p, method, args) -> call(method, args)));
    }

    /**
     * The served interface. Its methods throw what the server's implementation throws; a failure
     * of the connection comes as a RemoteException where the method declares IOException (or a
     * supertype) and as an UncheckedIOException elsewhere. Wrong credentials give a
     * SecurityException on the first call.
     */
    public T getInterface() {
        return proxy;
    }

    /**
     * Ends the session on the server, if one was opened. The interface logs in again on its next
     * call.
     */
    @Override
    public void close() throws RemoteException {
        RmiInvoker current;
        String session;
        // The fields are swapped out under the lock and the logout runs outside it, so a slow
        // server does not block connect() in other threads.
        synchronized (this) {
            current = invoker;
            session = sessionId;
            invoker = null;
            sessionId = null;
        }
        if (current != null) {
            try {
                // Logout is sent with the ended session id and empty type and argument arrays.
                current.invoke(session, logoutMethodName, new String[0], new Object[0]);
            } catch (RemoteException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Object call(Method method, Object[] args) throws Throwable {
        // Methods of Object are answered here and never reach the server.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    // A proxy is equal only to itself, and hashCode matches that identity.
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    // Only toString reaches this default, because a proxy routes no other Object
                    // method to its handler.
                    return interfaceClass.getName() + " at " + host + ":" + port;
            }
        }
        // The declared types are sent, not the argument classes, so a null argument still names
        // its overload; an int parameter is sent as "int".
        String[] parameterTypes = Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new);
        try {
            // A one-slot array carries the session out of connect(), which reads it under the same
            // lock that returns the invoker.
            String[] session = new String[1];
            RmiInvoker current = connect(session);
            return current.invoke(session[0], method.getName(), parameterTypes, args);
        } catch (ServerError e) {
            // RMI wraps an Error thrown by the implementation; the Error itself is what was thrown.
            throw e.getCause() != null ? e.getCause() : e;
        } catch (RemoteException e) {
            // For example, a method declaring IOException or Exception gets the RemoteException
            // itself, and one declaring neither gets it wrapped in UncheckedIOException. Any other
            // undeclared checked exception is wrapped by the proxy in
            // UndeclaredThrowableException.
            for (Class<?> declared : method.getExceptionTypes()) {
                if (declared.isInstance(e)) {
                    throw e;
                }
            }
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Looks the served object up and logs in, once; session[0] receives the session id.
     */
    private synchronized RmiInvoker connect(String[] session) throws Exception {
        if (invoker == null) {
            RmiInvoker found;
            try {
                // The lookup repeats after close() or after a failed login, because invoker is
                // still null then.
                found = (RmiInvoker) LocateRegistry.getRegistry(host, port).lookup(interfaceClass.getName());
            } catch (NotBoundException e) {
                // Turning NotBoundException into RemoteException lets call() map a missing binding
                // like any other transport failure.
                throw new RemoteException(interfaceClass.getName() + " is not served at " + host + ":" + port, e);
            }
            // Login goes with a null session and null parameter types. If it throws, invoker stays
            // null and the next call tries again.
            sessionId = (String) found.invoke(null, loginMethodName, null, new Object[]{login, password, locale});
            invoker = found;
        }
        session[0] = sessionId;
        return invoker;
    }
}
