package se.melterel.keso.sync;

import java.util.Collection;
import java.util.LinkedList;

import se.melterel.keso.sync.store.Item;
import se.melterel.keso.sync.store.Store;
import se.melterel.keso.sync.util.Pair;

/**
 * The settings of one database pair in a session: client and server URIs, synchronization type,
 * anchor, the store and the queue of mappings (client id, server id) not yet sent to the server.
 */
public class StoreSettings {

    /**
     * The OMA DS synchronization types by their alert code.
     */
    public enum SynchronizationType {
        SYNC_2WAY(200),
        SYNC_SLOW(201),
        SYNC_ONEWAY_FROM_CLIENT(202),
        SYNC_REFRESH_FROM_CLIENT(203),
        SYNC_ONEWAY_FROM_SERVER(204),
        SYNC_REFRESH_FROM_SERVER(205),
        SYNC_RESUME(225);

        private final int alertCode;

        SynchronizationType(int alertCode) {
            this.alertCode = alertCode;
        }

        /**
         * @return the type for an alert code, null for an unknown code
         */
        public static SynchronizationType getSynchronizationType(int alertCode) {
            for (SynchronizationType type : values()) {
                if (type.alertCode == alertCode) {
                    return type;
                }
            }
            return null;
        }

        public int getAlertCode() {
            return alertCode;
        }

        public boolean isResuming() {
            return this == SYNC_RESUME;
        }

        /**
         * Only a refresh from the server replaces the client's data; a slow sync merges.
         */
        public boolean isResetRequired() {
            return this == SYNC_REFRESH_FROM_SERVER;
        }

        /**
         * Slow and refresh syncs send all items, the others only the changes since the last
         * anchor; a resumed session continues a two-way sync.
         */
        public boolean isChangelogUsed() {
            return this == SYNC_2WAY || this == SYNC_ONEWAY_FROM_CLIENT || this == SYNC_ONEWAY_FROM_SERVER
                    || this == SYNC_RESUME;
        }

        public boolean isClientSendingData() {
            return this != SYNC_ONEWAY_FROM_SERVER && this != SYNC_REFRESH_FROM_SERVER;
        }
    }

    private String clientURI;
    private String serverURI;
    private SynchronizationType synchronizationType;
    private String previousAnchor;
    private boolean blockClientModifications;
    private Store<Item> store;
    private int serverMaxObjSize;
    private final LinkedList<Pair<String, String>> unsentMappings = new LinkedList<Pair<String, String>>();

    public String getClientURI() {
        return clientURI;
    }

    public void setClientURI(String clientURI) {
        this.clientURI = clientURI;
    }

    public String getServerURI() {
        return serverURI;
    }

    public void setServerURI(String serverURI) {
        this.serverURI = serverURI;
    }

    public SynchronizationType getSynchronizationType() {
        return synchronizationType;
    }

    public void setSynchronizationType(SynchronizationType synchronizationType) {
        this.synchronizationType = synchronizationType;
    }

    public String getPreviousAnchor() {
        return previousAnchor;
    }

    public void setPreviousAnchor(String previousAnchor) {
        this.previousAnchor = previousAnchor;
    }

    public boolean isBlockingClientModifications() {
        return blockClientModifications;
    }

    public void setBlockClientModifications(boolean block) {
        this.blockClientModifications = block;
    }

    public Store<Item> getStore() {
        return store;
    }

    public void setStore(Store<Item> store) {
        this.store = store;
    }

    /**
     * The client sets no limit of its own: 0 lets the Alert offer the protocol's default.
     */
    public int getClientMaxObjSize() {
        return 0;
    }

    public void setServerMaxObjSize(int serverMaxObjSize) {
        this.serverMaxObjSize = serverMaxObjSize;
    }

    /**
     * Queues the mapping of a new item for a Map command.
     */
    public void addUnsentMapping(String local, String remote) {
        synchronized (unsentMappings) {
            unsentMappings.add(new Pair<String, String>(local, remote));
        }
    }

    /**
     * Queues mappings kept from an earlier session; addUnsentMapping is not called for them.
     */
    public void addUnsentMappings(Collection<Pair<String, String>> mappings) {
        if (mappings != null) {
            synchronized (unsentMappings) {
                unsentMappings.addAll(mappings);
            }
        }
    }

    /**
     * Called when the server has confirmed the mapping; drops it if it is still queued.
     */
    public void removeMapping(String local, String remote) {
        synchronized (unsentMappings) {
            unsentMappings.remove(new Pair<String, String>(local, remote));
        }
    }

    public Pair<String, String> peekUnsentMapping() {
        synchronized (unsentMappings) {
            return unsentMappings.peek();
        }
    }

    public Pair<String, String> popUnsentMapping() {
        synchronized (unsentMappings) {
            return unsentMappings.poll();
        }
    }
}
