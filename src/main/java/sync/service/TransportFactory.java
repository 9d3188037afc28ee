package sync.service;

import se.melterel.keso.sync.transport.Transport;

/**
 * Makes the transport of each sync operation.
 */
public interface TransportFactory<TransportType extends Transport> {

    /**
     * @return a new transport for one operation
     */
    TransportType newInstance();

    /**
     * Frees what the factory's transports share; called once, when the factory is no longer used.
     */
    void onDestroy();
}
