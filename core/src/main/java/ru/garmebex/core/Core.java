/*
 * Lifecycle contract for the core: start it, reach its RMI facade, stop it.
 */
package ru.garmebex.core;

import java.rmi.RemoteException;

import ru.garmebex.remote.api.facade.RmiFacade;

public interface Core {
    void start(boolean startWithLoadData) throws RemoteException;

    RmiFacade getRmiFacade();

    void stop();
}
