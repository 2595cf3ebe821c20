/*
 * Runs an RMI server in a fixed order. The constructor indexes the interface methods once.
 * prepare() opens the registry and exports the single Invoker. Each remote call goes through
 * Invoker.invoke, which sends it to login, to logout, or to call. The sessions map is shared
 * between those paths and is read and written from RMI's connection threads. registry is written
 * only inside the synchronized prepare() and shutdown(), and it also records whether the server is
 * running. shutdown() can be followed by prepare() again.
 */
package ru.garmebex.core.other.rmi;

import java.io.ObjectInputFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.service.utils.LocaleContextHolderService;
import ru.garmebex.remote.api.myrmi.RmiInvoker;

/**
 * Serves an implementation of a plain interface over RMI to RmiClientServiceImpl clients. The
 * registry and one exported RmiInvoker share the given port, and the invoker is bound under the
 * interface's class name. A client logs in first with the login method name and (login, password,
 * Locale); each later call runs the interface method of the same name and parameter types on the
 * implementation, with the client's locale set in the locale holder for that call. What the
 * method throws goes back to the client unchanged.
 * <p>
 * Stubs carry the host name this JVM calls itself (java.rmi.server.hostname if set); clients on
 * other machines need it to resolve to this one. Credentials travel in clear text.
 *
 * @param <T> the served interface
 */
public class MyRmiServer<T> {
    /**
     * Call arguments are deserialised before the session is checked, so only the project's own
     * classes and the JDK's are accepted (arrays of primitives are always allowed).
     */
    private static final ObjectInputFilter ARGUMENT_FILTER =
            ObjectInputFilter.Config.createFilter("ru.garmebex.**;java.**;!*");

    private final Logger logger = LogManager.getLogger(getClass());

    private final int port;
    private final T implementation;
    private final Class<T> interfaceClass;
    private final String loginMethodName;
    private final String logoutMethodName;
    /**
     * Login to password in plain text. login() compares the UTF-8 bytes of the stored and the
     * given password.
     */
    private final Map<String, String> users;
    /**
     * Login to the names of the methods it may call. A login without an entry may call every
     * method, so an empty map restricts nobody.
     */
    private final Map<String, Set<String>> allowedMethods;
    private final LocaleContextHolderService localeContextHolderService;
    /**
     * Interface methods by name and parameter types, the key that tells overloads apart.
     */
    private final Map<String, Method> methods;
    /**
     * Session id to session. It is concurrent because calls arrive on several RMI threads. Entries
     * are removed only by logout and by shutdown(). ConcurrentHashMap rejects null keys, which is
     * why the null id is checked before each get and remove.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Invoker invoker = new Invoker();
    /**
     * Null before prepare(), after shutdown() and after a failed prepare(). shutdown() uses this
     * to know whether anything is open.
     */
    private Registry registry;

    /**
     * Only stores its arguments; nothing is opened before prepare().
     */
    public MyRmiServer(int port, T implementation, Class<T> interfaceClass, String loginMethodName,
                       String logoutMethodName, Map<String, String> users, Map<String, Set<String>> allowedMethods,
                       LocaleContextHolderService localeContextHolderService) {
        this.port = port;
        this.implementation = implementation;
        this.interfaceClass = interfaceClass;
        this.loginMethodName = loginMethodName;
        this.logoutMethodName = logoutMethodName;
        this.users = users;
        this.allowedMethods = allowedMethods;
        this.localeContextHolderService = localeContextHolderService;
        // Keys look like "find(java.lang.String,int)". Collectors.toMap throws
        // IllegalStateException when two methods from getMethods() give the same key, so the
        // constructor then fails.
        this.methods = Arrays.stream(interfaceClass.getMethods())
                .collect(Collectors.toMap(m -> key(m.getName(), Arrays.stream(m.getParameterTypes())
                        .map(Class::getName).toArray(String[]::new)), Function.identity()));
    }

    /**
     * Creates the registry on the port, exports the invoker on the same port and binds it. On a
     * failure whatever was opened is closed again before the exception propagates.
     */
    public synchronized void prepare() throws RemoteException {
        // Throws if the port is already taken. Nothing else is open at that point, so no cleanup
        // is needed before the try.
        registry = LocateRegistry.createRegistry(port);
        try {
            // The filter applies when the arguments of incoming calls are deserialised. The
            // invoker reuses the registry's port.
            Remote stub = UnicastRemoteObject.exportObject(invoker, port, ARGUMENT_FILTER);
            // rebind replaces any object already bound under the interface's name in this
            // registry.
            registry.rebind(interfaceClass.getName(), stub);
        } catch (RemoteException | RuntimeException e) {
            // registry is already set here, so shutdown() unexports both objects. The invoker may
            // never have been exported, and that case is absorbed in unexport().
            shutdown();
            throw e;
        }
        logger.info("RMI server for {} listens on port {}", interfaceClass.getName(), port);
    }

    /**
     * Closes the invoker and the registry, which frees the port, and forgets all sessions. Safe to
     * call after a failed or without any prepare().
     */
    public synchronized void shutdown() {
        // Cleared outside the null check, so sessions are dropped even when nothing was ever
        // exported.
        sessions.clear();
        if (registry != null) {
            // The invoker goes first, so no new call reaches it while the registry is being
            // closed.
            unexport(invoker);
            unexport(registry);
            // Set back to null so that a second shutdown() does nothing and prepare() can create a
            // new registry.
            registry = null;
            logger.info("RMI server on port {} stopped", port);
        }
    }

    private static void unexport(Remote remote) {
        try {
            // force true unexports even while calls are pending or running.
            UnicastRemoteObject.unexportObject(remote, true);
        } catch (NoSuchObjectException ignored) {
            // not exported: nothing to close
        }
    }

    private static String key(String methodName, String[] parameterTypes) {
        // A null parameter list counts as empty, so a no-argument method matches with either null
        // or an empty array, for example "size()".
        return methodName + "(" + String.join(",", parameterTypes != null ? parameterTypes : new String[0]) + ")";
    }

    private String login(Object[] args) {
        // A malformed call gets the same message as wrong credentials. The third argument is not
        // checked here.
        if (args == null || args.length != 3 || !(args[0] instanceof String) || !(args[1] instanceof String)) {
            throw new SecurityException("Wrong login or password");
        }
        String login = (String) args[0];
        String expected = users.get(login);
        // Compared in constant time, so the answer time tells nothing about the password.
        if (expected == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                ((String) args[1]).getBytes(StandardCharsets.UTF_8))) {
            logger.warn("RMI login refused for '{}'", login);
            throw new SecurityException("Wrong login or password");
        }
        // The random UUID is the only token the client presents on later calls.
        String sessionId = UUID.randomUUID().toString();
        // Anything other than a Locale, null included, falls back to the server's default locale
        // for the whole session.
        sessions.put(sessionId, new Session(login, args[2] instanceof Locale ? (Locale) args[2] : Locale.getDefault()));
        logger.debug("RMI login of '{}'", login);
        return sessionId;
    }

    private Object call(String sessionId, String methodName, String[] parameterTypes, Object[] args) throws Exception {
        Session session = sessionId != null ? sessions.get(sessionId) : null;
        if (session == null) {
            throw new SecurityException("Not logged in");
        }
        // The method is looked up before permissions are checked, so an unknown method gives
        // IllegalArgumentException even to a restricted login.
        Method method = methods.get(key(methodName, parameterTypes));
        if (method == null) {
            throw new IllegalArgumentException("No method " + key(methodName, parameterTypes) + " in "
                    + interfaceClass.getName());
        }
        // Permissions are checked by name only, so allowing a name allows all of its overloads.
        Set<String> allowed = allowedMethods.get(session.login);
        if (allowed != null && !allowed.contains(methodName)) {
            throw new SecurityException("Method " + methodName + " is not allowed for " + session.login);
        }
        // RMI reuses its connection threads, so the locale is cleared whatever the outcome.
        localeContextHolderService.setLocale(session.locale);
        try {
            // The client's args go straight to reflection. A wrong count or wrong types give
            // IllegalArgumentException, which reaches the client as it is.
            return method.invoke(implementation, args);
        } catch (InvocationTargetException e) {
            // The wrapper is removed so the client sees what the implementation threw. A cause
            // that is neither an Exception nor an Error, or a missing cause, rethrows the wrapper.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        } finally {
            localeContextHolderService.setLocale(null);
        }
    }

    /**
     * Immutable, so a session's locale is fixed at login and can be read from any thread.
     */
    private static final class Session {
        private final String login;
        private final Locale locale;

        private Session(String login, Locale locale) {
            this.login = login;
            this.locale = locale;
        }
    }

    /**
     * The exported object. The login and logout method names are reserved: the served interface
     * cannot offer methods of those names to clients.
     */
    private final class Invoker implements RmiInvoker {
        @Override
        public Object invoke(String sessionId, String methodName, String[] parameterTypes, Object[] args)
                throws Exception {
            // This check comes first, so an interface method with the login name is never called,
            // and login needs no session.
            if (loginMethodName.equals(methodName)) {
                return login(args);
            }
            if (logoutMethodName.equals(methodName)) {
                // Logging out with an unknown id, or with none, does nothing and returns null. The
                // null check avoids ConcurrentHashMap's null-key exception.
                if (sessionId != null) {
                    sessions.remove(sessionId);
                }
                return null;
            }
            return call(sessionId, methodName, parameterTypes, args);
        }
    }
}
