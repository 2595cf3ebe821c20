package ru.garmebex.remote.api.myrmi;

import java.rmi.Remote;

/**
 * The one remote object a server exports and its clients call: every call of the served
 * interface travels through invoke. The interface itself need not be a java.rmi.Remote, so its
 * methods keep their own exception lists.
 */
public interface RmiInvoker extends Remote {

    /**
     * Runs one call. The login method takes (login, password, Locale) with a null sessionId and
     * returns the new session id; the logout method ends the session. Any other method runs in
     * the session's name and locale; parameterTypes (class names) tell overloads apart. Whatever
     * the method throws comes back unchanged.
     */
    Object invoke(String sessionId, String methodName, String[] parameterTypes, Object[] args) throws Exception;
}
